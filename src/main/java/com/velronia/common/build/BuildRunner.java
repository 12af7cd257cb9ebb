package com.velronia.common.build;

import java.io.File;

import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * Runs an Ant build file.
 */
public class BuildRunner {

	/**
	 * Runs the given target (the file's default target when null) of the build file, reporting to the listener.
	 */
	public void runBuildFile(String buildFile, BuildListener listener, String target) {
		File file = new File(buildFile);
		Project project = new Project();
		// Set before configuring so the build file can refer to its own path.
		project.setUserProperty("ant.file", file.getAbsolutePath());
		if (listener != null) {
			// Added before init so the listener hears the whole build.
			project.addBuildListener(listener);
		}
		// init must come before configureProject so the built-in tasks and types are known.
		project.init();
		ProjectHelper.configureProject(project, file);
		// A null target runs the file's default target.
		project.executeTarget(target != null ? target : project.getDefaultTarget());
	}
}
