package com.velronia.sradef.build;

public interface Notifier {

	public abstract void refresh();

	public abstract String getName();

}
