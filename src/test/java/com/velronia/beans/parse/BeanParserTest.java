/*
 * Checks that BeanParser turns delimited text whose first line is a header into Person beans of
 * the class a BeanRowSource names.
 */
package com.velronia.beans.parse;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.List;

import org.junit.Test;

public class BeanParserTest {

	public static class Person {
		private String name;
		private int age;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public int getAge() {
			return age;
		}

		public void setAge(int age) {
			this.age = age;
		}
	}

	/** The header row names the properties (any case); values are trimmed and converted to the property's type. */
	@Test
	public void rowsBecomeBeansByTheHeaderNames() {
		BeanRowSource<Person> source = new BeanRowSource<Person>();
		source.setBeanClass(Person.class);
		// The quoted field "Lee, B" keeps its comma as part of the name instead of splitting that
		// row into three values.
		List<Person> people = new BeanParser<Person>().parse(source, new StringReader("NAME, Age\n Ann ,42\n\"Lee, B\",7\n"));
		assertEquals(2, people.size());
		assertEquals("Ann", people.get(0).getName());
		assertEquals(42, people.get(0).getAge());
		assertEquals("Lee, B", people.get(1).getName());
		assertEquals(7, people.get(1).getAge());
	}
}
