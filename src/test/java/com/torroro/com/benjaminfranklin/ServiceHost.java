package com.torroro.com.benjaminfranklin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for services, which Robolectric records but does not run: each recorded
 * start intent is resolved through the manifest and handed to the real service, created on first
 * use; each bind is answered with the real service's own binder, the service created when the
 * connection is made. Broadcasts arrive as the main looper is idled.
 */
final class ServiceHost {
	final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);
	private final Map<ComponentName, ServiceController<? extends Service>> running = new HashMap<>();
	/** Binds answered but not yet taken off the started list, which Robolectric also puts them on. */
	private final Map<Intent.FilterComparison, Integer> answeredBinds = new HashMap<>();
	private int startId;

	ServiceHost() {
		try {
			final ServiceInfo[] services = app.getPackageManager()
					.getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
			for (ServiceInfo info : services) {
				final ComponentName component = new ComponentName(app, info.name);
				answerBinds(new Intent().setComponent(component), component);
				for (IntentFilter filter : shadowOf(app.getPackageManager()).getIntentFiltersForService(component)) {
					for (Iterator<String> actions = filter.actionsIterator(); actions.hasNext();) {
						answerBinds(new Intent(actions.next()), component);
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private void answerBinds(final Intent intent, final ComponentName component) {
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, component, new ServiceBinder(null) {
			@Override
			public Service getService() {
				answeredBinds.merge(new Intent.FilterComparison(intent), 1, Integer::sum);
				final Service service = service(component);
				return ((ServiceBinder) service.onBind(intent)).getService();
			}
		});
	}

	/** The running service of that class, created if it is not running. */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(final Class<T> type) {
		return (T) service(new ComponentName(app, type));
	}

	private Service service(final ComponentName component) {
		ServiceController<? extends Service> controller = running.get(component);
		if (controller == null) {
			try {
				controller = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class));
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			// Listed before onCreate, which may idle the looper into a bind that asks for it again.
			running.put(component, controller);
			controller.create();
		}
		return controller.get();
	}

	/** Hands every recorded start and stop to its service, then idles the main looper; repeats until none is left. */
	void dispatch() {
		boolean more = true;
		while (more) {
			shadowOf(Looper.getMainLooper()).idle();
			more = false;
			Intent intent;
			while ((intent = shadowApp.getNextStartedService()) != null) {
				final Intent.FilterComparison key = new Intent.FilterComparison(intent);
				final Integer binds = answeredBinds.get(key);
				if (binds != null && binds > 0) {
					answeredBinds.put(key, binds - 1);
					continue;
				}
				service(resolve(intent)).onStartCommand(intent, 0, ++startId);
				more = true;
			}
			while ((intent = shadowApp.getNextStoppedService()) != null) {
				final ServiceController<? extends Service> controller = running.remove(resolve(intent));
				if (controller != null) {
					controller.destroy();
				}
				more = true;
			}
		}
	}

	/** Dispatches and idles until the condition holds; fails after ten seconds. */
	void await(final BooleanSupplier condition) {
		final long end = System.currentTimeMillis() + 10000;
		while (true) {
			dispatch();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Waits until no running cache service has a save or load out: their worker threads reply on
	 * the main looper, and a reply left over would reach the next test after this one is torn down.
	 */
	void settle() {
		await(() -> running.values().stream().map(ServiceController::get).noneMatch(
				service -> service instanceof AudioCacheService && (((AudioCacheService) service).saving || ((AudioCacheService) service).loading)));
	}

	private ComponentName resolve(final Intent intent) {
		if (intent.getComponent() != null) {
			return intent.getComponent();
		}
		final ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
		if (info == null) {
			throw new AssertionError("no service in the manifest for " + intent);
		}
		return new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
	}
}
