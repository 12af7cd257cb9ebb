package com.velronia.common.csv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the records of a CSV stream: fields split at the delimiter, double quotes around a field keep delimiters
 * and line breaks in it, and two double quotes in a quoted field stand for one.
 */
public class CsvReader
{
	private final BufferedReader in;
	private final char delimiter;

	public CsvReader(Reader reader, char delimiter)
	{
		this.in = new BufferedReader(reader);
		this.delimiter = delimiter;
	}

	/** The fields of the next record, or null at the end of the stream. */
	public String[] readRecord() throws IOException
	{
		int c = in.read();
		if (c < 0)
			return null;
		List<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		while (c >= 0)
		{
			if (quoted)
			{
				if (c == '"')
				{
					// Marks one character so what follows a closing quote can be read again as
					// ordinary input.
					in.mark(1);
					int next = in.read();
					if (next == '"')
						field.append('"');
					else
					{
						quoted = false;
						// At the end of the stream there is nothing to push back.
						if (next >= 0)
							in.reset();
					}
				}
				else
					field.append((char) c);
			}
			else if (c == '"' && field.length() == 0)
				quoted = true;
			else if (c == delimiter)
			{
				fields.add(field.toString());
				field.setLength(0);
			}
			else if (c == '\n')
				break;
			else if (c != '\r')
				field.append((char) c);
			c = in.read();
		}
		// The last field is always added, so an empty line gives one empty field.
		fields.add(field.toString());
		return fields.toArray(new String[0]);
	}

	public void close() throws IOException
	{
		in.close();
	}
}
