package com.torroro.com.benjaminfranklin;

import android.app.Service;
import android.os.Binder;

/**
 * Binder handed out by the app's bound services; a connection casts getService() to the service
 * it bound.
 */
public class ServiceBinder extends Binder {
	private final Service service;

	public ServiceBinder(Service service) {
		this.service = service;
	}

	public Service getService() {
		return service;
	}
}
