/*
 * Base for typed events; each instance reads its listener type once from the subclass's generic
 * superclass.
 */
package com.calterio.roadbook.tv.pdfviewer.events;

import java.lang.reflect.ParameterizedType;

/**
 * An event whose listener type is its type argument: dispatchOn passes only listeners of that type
 * to dispatchSafely and ignores the others.
 */
public abstract class SafeEvent<T> implements Event<T> {
	/**
	 * Needs a subclass that names a concrete type argument directly, as in extends
	 * SafeEvent<SomeListener>, since that argument is read by reflection.
	 */
	private final Class<?> mListenerType = (Class<?>) ((ParameterizedType) getClass().getGenericSuperclass())
			.getActualTypeArguments()[0];

	@SuppressWarnings("unchecked")
	public void dispatchOn(Object listener) {
		if (mListenerType.isInstance(listener))
			dispatchSafely((T) listener);
	}

	public abstract void dispatchSafely(T listener);
}
