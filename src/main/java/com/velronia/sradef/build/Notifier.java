package com.velronia.sradef.build;

public interface Notifier {

	public abstract void notifyUser();

	public abstract String getMessage();

}
