/*
 * Wires a view hierarchy into an object by reflection: each field of the object's own class marked
 * with Bind receives the view found under its id, and each method marked with BindClick becomes
 * the click handler of the view with that id.
 */
package common.binder;

import android.view.View;

import common.util.BaseU;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Binder {

	public static void bind(final Object obj, View view) {
		Field[] fields = obj.getClass().getDeclaredFields();
		for (Field field : fields) {
			if (field.isAnnotationPresent(Bind.class)) {
				int id = field.getAnnotation(Bind.class).value();
				View v = view.findViewById(id);
				try {
					field.setAccessible(true);
					field.set(obj, v);
				} catch (IllegalAccessException e) {
					if (BaseU.debug) BaseU.logex(Binder.class, e);
				}
			}
		}

		Method[] methods = obj.getClass().getDeclaredMethods();
		for (final Method method : methods) {
			if (method.isAnnotationPresent(BindClick.class)) {
				int id = method.getAnnotation(BindClick.class).value();
				view.findViewById(id).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							method.setAccessible(true);
							// Invoked with no arguments, so annotated methods must take none; any
							// exception, including one thrown inside the method, is only logged in
							// debug.
							method.invoke(obj);
						} catch (Exception e) {
							if (BaseU.debug) BaseU.logex(this, e);
						}
					}
				});
			}
		}
	}
}
