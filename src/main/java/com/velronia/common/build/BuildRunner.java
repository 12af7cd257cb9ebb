package com.velronia.common.build;

import java.io.File;

import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/** Runs an Ant build file: its default target, or the named one, telling the listener of each event */
public class BuildRunner {

	public void runBuildFile(String path, BuildListener listener, Object target) {
		File buildFile = new File(path);
		Project project = new Project();
		project.setUserProperty("ant.file", buildFile.getAbsolutePath());
		if (listener != null) {
			project.addBuildListener(listener);
		}
		project.init();
		ProjectHelper.configureProject(project, buildFile);
		project.executeTarget(target != null ? target.toString() : project.getDefaultTarget());
	}
}
