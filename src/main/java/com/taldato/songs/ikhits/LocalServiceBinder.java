/*
 * A generic Binder that returns the very object it was built with, so a client in the same process
 * can call the service directly.
 */
package com.taldato.songs.ikhits;

import android.os.Binder;

/**
 * Hands a client bound in the same process the service itself.
 */
public class LocalServiceBinder<T> extends Binder {
	private final T service;

	public LocalServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
