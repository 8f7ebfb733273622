/*
 * Stand-in for the bundle framework, the host of FlashBundleStore. It makes one plain Bundle
 * object per bundle id, knows each bundle's file and local store and reads the native code its
 * manifest names. Its main does the host's part: it starts the platform and answers console
 * commands (see README.md).
 */
package com.ibm.osg.smf.platform;

import com.ibm.osg.smf.platform.flash.FlashBundleStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

public class Framework {
	private Hashtable bundles = new Hashtable();

	/**
	 * The bundle with this id: the same object again when the id is updated, as a bundle keeps its
	 * identity through an update.
	 */
	public Bundle createBundle(long id, BundleFile bundleFile, String localStore, String location) {
		Bundle bundle = (Bundle) bundles.get(new Long(id));
		if (bundle == null) {
			bundle = (Bundle) Proxy.newProxyInstance(Bundle.class.getClassLoader(), new Class[] {Bundle.class}, new PlainBundle(id, location));
			bundles.put(new Long(id), bundle);
		}
		PlainBundle state = state(bundle);
		state.bundleFile = bundleFile;
		state.localStore = localStore;
		return bundle;
	}

	public String getLocalStore(Bundle bundle) {
		return state(bundle).localStore;
	}

	/**
	 * The paths that the manifest's Bundle-NativeCode header names, or null when it has none.
	 */
	public Vector selectNativeCode(Bundle bundle) throws BundleException {
		BundleEntry entry = state(bundle).bundleFile.getEntry("META-INF/MANIFEST.MF"); //$NON-NLS-1$
		if (entry == null) {
			return null;
		}
		String header;
		try {
			InputStream in = entry.getInputStream();
			header = new Manifest(in).getMainAttributes().getValue("Bundle-NativeCode"); //$NON-NLS-1$
		} catch (IOException e) {
			throw new BundleException("Cannot read the manifest of " + bundle, e); //$NON-NLS-1$
		}
		if (header == null) {
			return null;
		}
		Vector paths = new Vector();
		StringTokenizer tokenizer = new StringTokenizer(header, ",;"); //$NON-NLS-1$
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken().trim();
			if (token.indexOf('=') == -1 && !token.equals("*")) { //$NON-NLS-1$
				paths.addElement(token);
			}
		}
		return paths;
	}

	PlainBundle state(Bundle bundle) {
		return (PlainBundle) Proxy.getInvocationHandler(bundle);
	}

	/**
	 * The start: FlashBundleStore with the command line options, then one console command a line
	 * until quit or the end of the input.
	 */
	public static void main(String[] args) throws IOException {
		Framework framework = new Framework();
		Platform platform = new FlashBundleStore(args);
		platform.initialize(framework);
		platform.initializeStorage();
		Vector installed = new Vector(platform.getInstalledBundles());
		System.out.println("restored: " + list(installed));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
			if (line.trim().length() > 0) {
				try {
					System.out.println(framework.execute(platform, installed, line.trim()));
				} catch (NoSuchElementException e) {
					System.out.println("error: missing argument");
				} catch (Exception e) {
					System.out.println("error: " + message(e));
				}
			}
		}
	}

	String execute(Platform platform, Vector installed, String line) throws Exception {
		StringTokenizer tokens = new StringTokenizer(line);
		String command = tokens.nextToken();
		if (command.equals("list")) {
			return list(installed);
		} else if (command.equals("compact")) {
			platform.compactStorage();
			return "compacted";
		} else if (command.equals("free")) {
			return platform.getTotalFreeSpace() + " bytes free";
		} else if (command.equals("prop")) {
			return String.valueOf(platform.getProperties().getProperty(tokens.nextToken()));
		} else if (command.equals("locations")) {
			return join(platform.getPermissionStorage().getLocations());
		} else if (command.equals("perm")) {
			String location = tokens.nextToken();
			if (location.equals("default")) {
				location = null;
			}
			PermissionStorage storage = platform.getPermissionStorage();
			if (tokens.hasMoreTokens()) {
				String[] permissions = new String[tokens.countTokens()];
				for (int i = 0; i < permissions.length; i++) {
					permissions[i] = tokens.nextToken();
				}
				if (permissions.length == 1 && permissions[0].equals("-")) {
					permissions = null;
				}
				storage.setPermissionData(location, permissions);
			}
			return join(storage.getPermissionData(location));
		} else if (command.equals("install")) {
			String location = tokens.nextToken();
			Bundle bundle = apply(platform.installBundle(location, platform.mapLocationToURLConnection(location)), false, null);
			installed.addElement(bundle);
			return "installed " + bundle;
		} else if (command.equals("update")) {
			Bundle bundle = find(installed, tokens.nextToken());
			apply(platform.updateBundle(bundle, platform.mapLocationToURLConnection(tokens.nextToken())), false, bundle);
			return "updated " + bundle;
		} else if (command.equals("uninstall")) {
			Bundle bundle = find(installed, tokens.nextToken());
			apply(platform.uninstallBundle(bundle), tokens.hasMoreTokens() && tokens.nextToken().equals("lazy"), bundle);
			installed.removeElement(bundle);
			return "uninstalled " + bundle;
		} else if (command.equals("status")) {
			Bundle bundle = find(installed, tokens.nextToken());
			if (tokens.hasMoreTokens()) {
				platform.setStatus(bundle, Integer.parseInt(tokens.nextToken()));
			}
			return "status " + platform.getStatus(bundle);
		} else if (command.equals("meta")) {
			Bundle bundle = find(installed, tokens.nextToken());
			if (tokens.hasMoreTokens()) {
				platform.setMetadata(bundle, tokens.nextToken("").trim());
			}
			return "meta " + platform.getMetadata(bundle);
		} else if (command.equals("data")) {
			Bundle bundle = find(installed, tokens.nextToken());
			return String.valueOf(platform.getDataFile(bundle, tokens.nextToken()));
		} else if (command.equals("lib")) {
			Bundle bundle = find(installed, tokens.nextToken());
			return String.valueOf(platform.findLibrary(bundle, tokens.nextToken()));
		}
		throw new IllegalArgumentException("Unknown command " + command);
	}

	static Bundle find(Vector installed, String id) throws BundleException {
		for (int i = 0; i < installed.size(); i++) {
			Bundle bundle = (Bundle) installed.elementAt(i);
			if (String.valueOf(bundle.getBundleId()).equals(id)) {
				return bundle;
			}
		}
		throw new BundleException("No bundle " + id);
	}

	/**
	 * Modifies, then commits; on an exception, puts the bundle's file and local store back as they
	 * were, undoes and throws the exception.
	 */
	Bundle apply(BundleStorage storage, boolean lazy, Bundle bundle) throws BundleException {
		BundleFile bundleFile = null;
		String localStore = null;
		if (bundle != null) {
			bundleFile = state(bundle).bundleFile;
			localStore = state(bundle).localStore;
		}
		try {
			Bundle result = storage.modify();
			storage.commit(lazy);
			return result;
		} catch (Exception e) {
			if (bundle != null) {
				state(bundle).bundleFile = bundleFile;
				state(bundle).localStore = localStore;
			}
			try {
				storage.undo();
			} catch (Exception undoError) {
				System.err.println("Undo failed: " + message(undoError));
			}
			throw e;
		}
	}

	static String list(Vector bundles) {
		String[] names = new String[bundles.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = bundles.elementAt(i).toString();
		}
		return join(names);
	}

	static String join(String[] items) {
		if (items == null || items.length == 0) {
			return "none";
		}
		StringBuffer sb = new StringBuffer(items[0]);
		for (int i = 1; i < items.length; i++) {
			sb.append(", ").append(items[i]);
		}
		return sb.toString();
	}

	static String message(Throwable e) {
		String message = e.getMessage() != null ? e.getMessage() : e.toString();
		if (e.getCause() != null && e.getCause() != e) {
			message += " (" + message(e.getCause()) + ")";
		}
		return message;
	}

	/**
	 * A plain bundle: its id and location, and what the framework keeps of it.
	 */
	static class PlainBundle implements InvocationHandler {
		long id;
		String location;
		BundleFile bundleFile;
		String localStore;

		PlainBundle(long id, String location) {
			this.id = id;
			this.location = location;
		}

		/**
		 * Only getBundleId, getLocation, equals, hashCode and toString are answered, equals and
		 * hashCode by identity; any other Bundle method, such as getState or getHeaders, throws
		 * UnsupportedOperationException here, whereas an OSGi Bundle implements them all.
		 */
		public Object invoke(Object proxy, Method method, Object[] args) {
			String name = method.getName();
			if (name.equals("getBundleId")) {
				return new Long(id);
			} else if (name.equals("getLocation")) {
				return location;
			} else if (name.equals("equals")) {
				return Boolean.valueOf(proxy == args[0]);
			} else if (name.equals("hashCode")) {
				return new Integer(System.identityHashCode(proxy));
			} else if (name.equals("toString")) {
				return id + " " + location;
			}
			throw new UnsupportedOperationException(name);
		}
	}
}
