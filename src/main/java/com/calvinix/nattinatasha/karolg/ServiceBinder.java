/*
 * A service passes itself to the constructor. The weak reference lets the service be collected
 * even while a client still holds the binder.
 */
package com.calvinix.nattinatasha.karolg;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by this app's local services. A bound client takes the service from
 * serviceRef; the reference is weak, so a client must check the result for null.
 */
public class ServiceBinder<T> extends Binder {
   public final WeakReference<T> serviceRef;

   public ServiceBinder(T service) {
      this.serviceRef = new WeakReference<T>(service);
   }
}
