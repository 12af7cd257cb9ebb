package com.velronia.sradef.build;

import com.velronia.sradef.config.SettingsStore;
import com.velronia.util.FileUtils2;
import com.velronia.util.OperatingSystem;

import java.io.File;

import unnamed.StringDecoder;

public class ConfigFileLocator {
	public static File locateConfigFile() {
		String s;

		File f = null;

		s = System.getProperty(StringDecoder.decode(""));
		if (s != null) {
			s += FileUtils2.fileSeparator + StringDecoder.decode("") + FileUtils2.fileSeparator + StringDecoder.decode("");
			if (OperatingSystem.isWindows()) {
				s += StringDecoder.decode("");
			}
			f = new File(s);
			if (f.exists()) {
				return f;
			}
		}

		s = System.getProperty(StringDecoder.decode(""), SettingsStore.getInstance().getProperty(StringDecoder.decode("")));
		if (s != null && !s.isEmpty()) {
			f = new File(s);
			if (f.exists()) {
				return f;
			}
			if (OperatingSystem.isWindows()) {
				File f2 = new File(s + StringDecoder.decode(""));
				if (f2.exists()) {
					return f2;
				}
			}
			return null;
		}

		return f;
	}

}
