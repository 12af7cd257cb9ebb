/*
 * Declares a byte output target with single-byte and ranged writes, flush, reset and size, plus
 * public clone and equals so sinks can be copied and compared.
 */
package com.velronia.delta;

import java.io.Serializable;

public interface ByteSink extends Cloneable, Serializable {

  public void           writeByte(final byte b);

  public void           write(final byte[] b, final int off, final int len);

  public void           flush();

  public void           reset();

  public boolean        equals(final Object o);

  public int            size();

  public Object         clone();

}  // interface ByteSink
