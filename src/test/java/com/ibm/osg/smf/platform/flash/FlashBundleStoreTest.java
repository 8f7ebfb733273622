/*
 * Runs FlashBundleStore end to end against a simulated flash file and a bundle data directory,
 * both in a JUnit temporary folder, and checks what it leaves in flash elements and on disk. setUp
 * writes a properties file naming the data directory and points the SETTINGS system property at
 * it; tearDown clears that property, so each test reads its own settings. Every store comes from
 * start, which passes the flash file name as the first option and captures what the store prints
 * while starting. Bundles are small jars built by jar and driven through modify and commit by
 * install and commit. Flash contents are then read directly through FlashStore.getCurrent, which
 * uses the file name FlashTools holds.
 */
package com.ibm.osg.smf.platform.flash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.ive.eccomm.flash.FlashElement;
import com.ibm.ive.eccomm.flash.FlashOutputStream;
import com.ibm.ive.eccomm.flash.FlashStore;
import com.ibm.ive.eccomm.flashtools.FlashTools;
import com.ibm.osg.smf.platform.BundleStorage;
import com.ibm.osg.smf.platform.Framework;
import com.ibm.osg.smf.platform.PermissionStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

/**
 * FlashBundleStore as the start joins it: the framework stand-in, a simulated flash file and a
 * data directory in a temporary folder.
 */
public class FlashBundleStoreTest {
	/**
	 * The system property naming the settings file; the test expects the store to read its
	 * properties from it.
	 */
	static final String SETTINGS = "com.ibm.osg.smf.properties";
	static final String DATA_DIRECTORY = "com.ibm.osg.smf.flashBundlesDataDirectory";
	/**
	 * The library name in the platform's own form, for example lib/libnat.so on Linux or
	 * lib/nat.dll on Windows.
	 */
	static final String LIBRARY = "lib/" + System.mapLibraryName("nat");
	/**
	 * 5 MB; a source announcing this many bytes is expected to be refused with "Insufficient
	 * resources".
	 */
	static final int TOO_BIG = 5 * 1024 * 1024;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	File flash;
	File bundles;
	/**
	 * Standard output captured by the latest start.
	 */
	String printed;

	@Before
	public void setUp() throws IOException {
		flash = new File(folder.getRoot(), "flash.dat");
		bundles = new File(folder.getRoot(), "bundles");
		Properties settings = new Properties();
		settings.put(DATA_DIRECTORY, bundles.getPath());
		File file = folder.newFile("smf.properties");
		OutputStream out = new FileOutputStream(file);
		settings.store(out, null);
		out.close();
		// The property is global to the JVM, so tearDown must clear it or a later test would read
		// this test's settings file.
		System.setProperty(SETTINGS, file.getPath());
	}

	@After
	public void tearDown() {
		System.clearProperty(SETTINGS);
	}

	@Test
	public void startCreatesTheFlashFileThenUsesItAndResetErasesIt() throws Exception {
		// With no flash file yet, "filesize=1" is expected to create one of 1 MB, 1024 * 1024 =
		// 1048576 bytes.
		FlashBundleStore store = start("filesize=1");
		assertEquals("Created flash simulator file: " + flash.getAbsolutePath() + " (1MB)", printed.trim());
		assertEquals(1024 * 1024, flash.length());
		install(store, jar("a.jar", null));
		// A second start on the same file finds the bundle again and reports "Using" rather than
		// "Created".
		assertEquals(1, start().getInstalledBundles().size());
		assertEquals("Using flash simulator file: " + flash.getAbsolutePath() + " (1MB)", printed.trim());
		// "reset" is expected to erase every element and drop bundle 1's directory.
		assertEquals(0, start("reset").getInstalledBundles().size());
		assertFalse(new File(bundles, "1").exists());
		assertEquals(0, bundleElements().size());
	}

	@Test
	public void aFlashFileOf2GBIsReportedWithItsSize() throws Exception {
		RandomAccessFile file = new RandomAccessFile(flash, "rw");
		// The long literal keeps 2048 * 1024 * 1024 = 2^31 from overflowing int, where it would
		// become Integer.MIN_VALUE; the size must still print as 2048MB.
		file.setLength(2048L * 1024 * 1024);
		file.close();
		start();
		assertTrue(printed, printed.startsWith("Using flash simulator file: " + flash.getAbsolutePath() + " (2048MB)"));
	}

	@Test
	public void restartRestoresBundlesGenerationNextIdAndDeleteList() throws Exception {
		FlashBundleStore store = start();
		Bundle a = install(store, jar("a.jar", null));
		Bundle b = install(store, jar("b.jar", null));
		// Bundle a is id 1 and b is id 2; a lazy update writes a's generation 2 but keeps
		// generation 1's element until compaction.
		commit(store.updateBundle(a, store.mapLocationToURLConnection(a.getLocation())), true);
		// A non-lazy uninstall removes b's element at once, so after the restart two elements
		// remain, both a's.
		commit(store.uninstallBundle(b), false);
		store = start();
		Vector restored = store.getInstalledBundles();
		assertEquals(1, restored.size());
		// Compared by location because each start makes a new Framework, so the restored Bundle
		// objects are not the ones installed earlier.
		assertEquals(a.getLocation(), ((Bundle) restored.elementAt(0)).getLocation());
		assertEquals(2, bundleElements().size());
		store.compactStorage();
		assertEquals(1, bundleElements().size());
		assertTrue(new File(bundles, "1/2").exists());
		assertFalse(new File(bundles, "1/1").exists());
		// Id 2 is not reused: the restored next id gives the new bundle 3.
		assertEquals(3, install(store, jar("c.jar", null)).getBundleId());
	}

	@Test
	public void theNewestMasterThatParsesWinsAndTheOthersAreDeleted() throws Exception {
		FlashBundleStore store = start();
		store.setStatus(install(store, jar("a.jar", null)), 2);
		// Serial "0" holds a table that parses but lists no bundles; had it been chosen, nothing
		// would be restored.
		master("0", "<MasterTable><BundleList/><NextBundleID Value=\"1\"/></MasterTable>");
		// Serial "9" is the highest but its bytes are no master table, so the test expects it to
		// be passed over.
		master("9", "not a master table");
		master("x", "<MasterTable/>");
		assertEquals(1, start().getInstalledBundles().size());
		Vector masters = masters();
		assertEquals(1, masters.size());
		// Of the store's master and the three written here, only one master, with serial "1", is
		// expected to remain.
		assertEquals("1", ((FlashElement) masters.elementAt(0)).getAttributes().get("SerialNumber"));
	}

	@Test
	public void installWritesTheBundleToFlashAndExtractsItsNativeCode() throws Exception {
		FlashBundleStore store = start();
		// The manifest names LIBRARY as native code and the jar has an entry at that path.
		Bundle bundle = install(store, jar("a.jar", LIBRARY, LIBRARY));
		assertEquals(1, bundle.getBundleId());
		assertEquals(1, bundleElements().size());
		assertEquals(1, masters().size());
		assertTrue(new File(bundles, "1/data").isDirectory());
		// Entries hold "jarname:entry", so this content shows the file was extracted from a.jar
		// into bundle 1, generation 1.
		assertEquals("a.jar:" + LIBRARY, read(new File(bundles, "1/1/" + System.mapLibraryName("nat"))));
	}

	@Test
	public void installBuffersASourceOfUnknownLengthAndRefusesWhatCannotBeStored() throws Exception {
		FlashBundleStore store = start();
		// The jar's own bytes, read back through its file URL.
		byte[] jar = Files.readAllBytes(new File(new URL(jar("a.jar", null, "entry")).toURI()).toPath());
		// A content length of -1 means unknown; the store is expected to buffer the stream and
		// store exactly these bytes.
		commit(store.installBundle("memory:a", source(jar, -1)), false);
		FlashElement element = (FlashElement) bundleElements().elementAt(0);
		assertArrayEquals(jar, element.getAddress().getInputStream().readAllBytes());
		try {
			store.installBundle("memory:big", source(new byte[TOO_BIG], TOO_BIG)).modify();
			fail();
		} catch (BundleException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().startsWith("Insufficient resources"));
		}
		// b.jar names LIBRARY in its manifest but holds no entries, so extracting native code must
		// fail.
		String location = jar("b.jar", LIBRARY);
		try {
			store.installBundle(location, store.mapLocationToURLConnection(location)).modify();
			fail();
		} catch (BundleException expected) {
			assertTrue(expected.getCause().getMessage().startsWith("Can't find native code"));
		}
		// Neither refused install may leave an element behind.
		assertEquals(1, bundleElements().size());
	}

	@Test
	public void undoingAnInstallDropsItsElementAndDirectories() throws Exception {
		FlashBundleStore store = start();
		String location = jar("a.jar", null);
		BundleStorage storage = store.installBundle(location, store.mapLocationToURLConnection(location));
		storage.modify();
		// Undo after modify, with no commit, must leave no element, no directory and nothing to
		// restore.
		storage.undo();
		assertEquals(0, bundleElements().size());
		assertFalse(new File(bundles, "1").exists());
		assertEquals(0, start().getInstalledBundles().size());
	}

	@Test
	public void updateWritesTheNextGenerationAndCarriesStatusAndMetadataOver() throws Exception {
		FlashBundleStore store = start();
		Bundle bundle = install(store, jar("a.jar", LIBRARY, LIBRARY));
		store.setStatus(bundle, 4);
		store.setMetadata(bundle, "meta");
		Object oldElement = bundleElements().elementAt(0);
		String location = jar("b.jar", LIBRARY, LIBRARY);
		// The same Bundle object comes back because Framework.createBundle reuses the proxy made
		// for id 1.
		assertSame(bundle, commit(store.updateBundle(bundle, store.mapLocationToURLConnection(location)), false));
		assertEquals(4, store.getStatus(bundle));
		assertEquals("meta", store.getMetadata(bundle));
		assertEquals("b.jar:" + LIBRARY, read(new File(bundles, "1/2/" + System.mapLibraryName("nat"))));
		// A non-lazy commit drops generation 1's directory and element; the new element gets a
		// different flash id.
		assertFalse(new File(bundles, "1/1").exists());
		assertEquals(1, bundleElements().size());
		assertFalse(((FlashElement) oldElement).getID().equals(((FlashElement) bundleElements().elementAt(0)).getID()));
	}

	@Test
	public void anUndoneOrFailedUpdateLeavesTheInstalledBundleWhole() throws Exception {
		FlashBundleStore store = start();
		Bundle bundle = install(store, jar("a.jar", LIBRARY, LIBRARY));
		store.setStatus(bundle, 4);
		File data = store.getDataFile(bundle, "kept");
		assertTrue(data.createNewFile());
		File library = new File(bundles, "1/1/" + System.mapLibraryName("nat"));
		// c.jar names lib/missing.so, which it does not contain, so the update's modify fails.
		String location = jar("c.jar", "lib/missing.so");
		try {
			store.updateBundle(bundle, store.mapLocationToURLConnection(location)).modify();
			fail();
		} catch (BundleException expected) {
		}
		// The failed update must not touch the shared data file, the old generation's library or
		// the status.
		assertTrue(data.exists());
		assertTrue(library.exists());
		assertEquals(4, store.getStatus(bundle));
		location = jar("b.jar", LIBRARY, LIBRARY);
		BundleStorage storage = store.updateBundle(bundle, store.mapLocationToURLConnection(location));
		storage.modify();
		// Undo after a modify that succeeded must also leave generation 1's library with a.jar's
		// content.
		storage.undo();
		assertEquals("a.jar:" + LIBRARY, read(library));
		assertEquals(1, start().getInstalledBundles().size());
	}

	@Test
	public void anUndoneUninstallKeepsTheBundleAndOneAtOnceRemovesTheElementAndDirectories() throws Exception {
		FlashBundleStore store = start();
		Bundle bundle = install(store, jar("a.jar", null));
		BundleStorage storage = store.uninstallBundle(bundle);
		storage.modify();
		storage.undo();
		assertEquals(1, start().getInstalledBundles().size());
		// Committed at once, so element and directory are expected gone without compaction.
		commit(store.uninstallBundle(bundle), false);
		assertEquals(0, bundleElements().size());
		assertFalse(new File(bundles, "1").exists());
		assertEquals(0, start().getInstalledBundles().size());
	}

	@Test
	public void lazyCommitsKeepElementsAndDirectoriesUntilCompaction() throws Exception {
		FlashBundleStore store = start();
		Bundle a = install(store, jar("a.jar", null));
		Bundle b = install(store, jar("b.jar", null));
		store.getPermissionStorage().setPermissionData("a", new String[] {"permission"});
		commit(store.updateBundle(a, store.mapLocationToURLConnection(a.getLocation())), true);
		commit(store.uninstallBundle(b), true);
		// Three elements: a's generations 1 and 2 and b's, since both commits were lazy.
		assertEquals(3, bundleElements().size());
		assertTrue(new File(bundles, "1/1").exists());
		assertTrue(new File(bundles, "2").exists());
		store.compactStorage();
		assertEquals(1, bundleElements().size());
		assertFalse(new File(bundles, "1/1").exists());
		assertTrue(new File(bundles, "1/2").exists());
		assertFalse(new File(bundles, "2").exists());
	}

	@Test
	public void statusIsKeptAcrossARestart() throws Exception {
		FlashBundleStore store = start();
		store.setStatus(install(store, jar("a.jar", null)), 3);
		store = start();
		assertEquals(3, store.getStatus((Bundle) store.getInstalledBundles().elementAt(0)));
	}

	@Test
	public void metadataIsKeptAcrossARestartAndNullIsRefused() throws Exception {
		FlashBundleStore store = start();
		// Quotes, angle brackets and an ampersand, which the master table's XML-like markup must
		// escape to keep the value intact.
		store.setMetadata(install(store, jar("a.jar", null)), "say \"<a & b>\"");
		store = start();
		Bundle bundle = (Bundle) store.getInstalledBundles().elementAt(0);
		assertEquals("say \"<a & b>\"", store.getMetadata(bundle));
		try {
			store.setMetadata(bundle, null);
			fail();
		} catch (NullPointerException expected) {
		}
	}

	@Test
	public void dataFilesAreSharedByTheGenerations() throws Exception {
		FlashBundleStore store = start();
		Bundle bundle = install(store, jar("a.jar", null));
		File file = store.getDataFile(bundle, "file");
		// Compared in canonical form, as the store is expected to return a canonical file.
		assertEquals(new File(bundles, "1/data/file").getCanonicalFile(), file);
		commit(store.updateBundle(bundle, store.mapLocationToURLConnection(bundle.getLocation())), false);
		// The data directory belongs to the bundle, not to a generation, so an update keeps the
		// same file.
		assertEquals(file, store.getDataFile(bundle, "file"));
	}

	@Test
	public void findLibraryFindsTheLibraryByMappedOrPlainName() throws Exception {
		FlashBundleStore store = start();
		// Framework.selectNativeCode splits on commas and semicolons and drops tokens holding '=',
		// so the paths are LIBRARY and lib/plain.bin.
		Bundle bundle = install(store, jar("a.jar", LIBRARY + "; lib/plain.bin; osname=Linux", LIBRARY, "lib/plain.bin"));
		// "nat" is found through its mapped name; "plain.bin" at the next line by its plain name.
		assertEquals(new File(bundles, "1/1/" + System.mapLibraryName("nat")).getAbsolutePath(), store.findLibrary(bundle, "nat"));
		assertEquals(new File(bundles, "1/1/plain.bin").getAbsolutePath(), store.findLibrary(bundle, "plain.bin"));
		assertNull(store.findLibrary(bundle, "missing"));
	}

	@Test
	public void permissionsAreSetReplacedAndRemovedAndKeptAcrossARestart() throws Exception {
		PermissionStorage permissions = start().getPermissionStorage();
		// With nothing stored, null is expected rather than an empty array.
		assertNull(permissions.getLocations());
		// A null location sets the default permissions.
		permissions.setPermissionData(null, new String[] {"default"});
		permissions.setPermissionData("a", new String[] {"one"});
		permissions.setPermissionData("a", new String[] {"two", "three"});
		permissions.setPermissionData("b", new String[] {"four"});
		// Null permissions remove location b.
		permissions.setPermissionData("b", null);
		permissions = start().getPermissionStorage();
		// Only "a" is listed: the default has no location and b was removed.
		assertArrayEquals(new String[] {"a"}, permissions.getLocations());
		assertArrayEquals(new String[] {"two", "three"}, permissions.getPermissionData("a"));
		assertArrayEquals(new String[] {"default"}, permissions.getPermissionData(null));
		assertNull(permissions.getPermissionData("b"));
	}

	@Test
	public void freeSpaceShrinksWithAnInstallAndNeedsAFlash() throws Exception {
		FlashBundleStore store = start();
		long free = store.getTotalFreeSpace();
		install(store, jar("a.jar", null));
		assertTrue(store.getTotalFreeSpace() < free);
		// An empty name leaves no flash file chosen, so getTotalFreeSpace is expected to throw
		// IOException.
		FlashTools.setFlashFile("");
		try {
			store.getTotalFreeSpace();
			fail();
		} catch (IOException expected) {
		}
	}

	@Test
	public void settingsComeFromTheSettingsFile() throws Exception {
		assertEquals(bundles.getPath(), start().getProperties().getProperty(DATA_DIRECTORY));
		System.clearProperty(SETTINGS);
		// With the settings property cleared, a store built without options and never initialized
		// reports the default "bundles".
		assertEquals("bundles", new FlashBundleStore(new String[0]).getProperties().getProperty(DATA_DIRECTORY));
	}

	FlashBundleStore start(String... options) {
		String[] args = new String[options.length + 1];
		// The flash file always comes first; the test's options follow it.
		args[0] = "filename=" + flash.getPath();
		System.arraycopy(options, 0, args, 1, options.length);
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The store's messages go to this buffer; autoflush keeps it complete.
		System.setOut(new PrintStream(bytes, true));
		try {
			FlashBundleStore store = new FlashBundleStore(args);
			store.initialize(new Framework());
			store.initializeStorage();
			return store;
		} finally {
			System.setOut(out);
			printed = bytes.toString();
		}
	}

	/**
	 * Installs with a non-lazy commit.
	 */
	Bundle install(FlashBundleStore store, String location) throws BundleException {
		return commit(store.installBundle(location, store.mapLocationToURLConnection(location)), false);
	}

	Bundle commit(BundleStorage storage, boolean lazy) throws BundleException {
		// modify must run before commit; its Bundle is the result.
		Bundle bundle = storage.modify();
		storage.commit(lazy);
		return bundle;
	}

	/**
	 * A jar whose entries hold their jar's and their own name; its URL.
	 */
	String jar(String name, String nativeCode, String... entries) throws IOException {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		if (nativeCode != null) {
			manifest.getMainAttributes().putValue("Bundle-NativeCode", nativeCode);
		}
		File file = new File(folder.getRoot(), name);
		JarOutputStream out = new JarOutputStream(new FileOutputStream(file), manifest);
		for (int i = 0; i < entries.length; i++) {
			out.putNextEntry(new ZipEntry(entries[i]));
			// Each entry holds "jarname:entry", so a later read shows which jar and entry a file
			// came from.
			out.write((name + ":" + entries[i]).getBytes());
		}
		out.close();
		// The file URI serves as the bundle location.
		return file.toURI().toString();
	}

	URLConnection source(final byte[] bytes, final int length) throws IOException {
		// The URL is never opened: connect does nothing and getInputStream serves the array.
		return new URLConnection(new URL("file:/source")) {
			public void connect() {
			}

			public InputStream getInputStream() {
				return new ByteArrayInputStream(bytes);
			}

			// -1 tells the caller the length is unknown.
			public int getContentLength() {
				return length;
			}
		};
	}

	void master(String serialNumber, String table) throws IOException {
		Hashtable attributes = new Hashtable();
		attributes.put("ElementName", "$Master$");
		attributes.put("SerialNumber", serialNumber);
		// Written straight into the flash under the name $Master$; table.length() equals the byte
		// count only because every table here is ASCII.
		FlashOutputStream out = FlashStore.getCurrent().createElement(table.length(), attributes).getOutputStream();
		// Closing marks the element live, so listElements finds it.
		out.write(table.getBytes());
		out.close();
	}

	Vector bundleElements() throws IOException {
		return elements("BundleID");
	}

	Vector masters() throws IOException {
		return elements("SerialNumber");
	}

	/**
	 * Only closed, live elements that carry the attribute, in flash order.
	 */
	Vector elements(String attribute) throws IOException {
		Vector found = new Vector();
		FlashElement[] elements = FlashStore.getCurrent().listElements();
		for (int i = 0; i < elements.length; i++) {
			if (elements[i].getAttributes().get(attribute) != null) {
				found.addElement(elements[i]);
			}
		}
		return found;
	}

	String read(File file) throws IOException {
		// Decoded with the default charset, the same one getBytes used when the jar was written.
		return new String(Files.readAllBytes(file.toPath()));
	}
}
