package com.calnelia.ucardapp.b.d;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Reflection proxy: getImp() serves the subclass's nested Imp interface by calling the method of
 * the same name and parameters on the wrapped object, or on its class when the object is null.
 */
public class RefProxy<T> {
	private T mImp = null;

	public RefProxy() {
	}

	@SuppressWarnings("unchecked")
	protected RefProxy(Class<T> imp, final Class<?> cls, final Object target) {
		mImp = (T) Proxy.newProxyInstance(imp.getClassLoader(), new Class<?>[] { imp }, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				try {
					return cls.getMethod(method.getName(), method.getParameterTypes()).invoke(target, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
		});
	}

	public T getImp() {
		return mImp;
	}
}
