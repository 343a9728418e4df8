// Part of the stand-in for the native core libAppModel and its server: the "native pointers" the SWIG
// wrappers keep are handles into this registry of Java objects.
package appmodel;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

final class Handles {
	private static final AtomicLong NEXT = new AtomicLong(0x10000);
	private static final Map<Long, Object> OBJECTS = new ConcurrentHashMap<>();
	/** Objects handed out without ownership keep one handle for good, so every wrapper of them stays valid. */
	private static final Map<Object, Long> STABLE = new IdentityHashMap<>();

	private Handles() {
	}

	/** A fresh handle the caller owns (freed by its delete_X); 0 for null. */
	static long own(Object o) {
		if (o == null)
			return 0;
		long h = NEXT.addAndGet(16);
		OBJECTS.put(h, o);
		return h;
	}

	/** The one handle of o that is never freed; 0 for null. */
	static long keep(Object o) {
		if (o == null)
			return 0;
		synchronized (STABLE) {
			Long h = STABLE.get(o);
			if (h == null)
				STABLE.put(o, h = own(o));
			return h;
		}
	}

	/** The object behind h, or dflt when h is 0, freed or of another kind. */
	@SuppressWarnings("unchecked")
	static <T> T get(long h, T dflt) {
		Object o = OBJECTS.get(h);
		return dflt.getClass().isInstance(o) ? (T) o : dflt;
	}

	/** The object behind h, or null. */
	static <T> T find(long h, Class<T> type) {
		Object o = OBJECTS.get(h);
		return type.isInstance(o) ? type.cast(o) : null;
	}

	static void free(long h) {
		Object o = OBJECTS.get(h);
		synchronized (STABLE) {
			Long kept = o == null ? null : STABLE.get(o);
			if (kept == null || kept != h)
				OBJECTS.remove(h);
		}
	}
}
