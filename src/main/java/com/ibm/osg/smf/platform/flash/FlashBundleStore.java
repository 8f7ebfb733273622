/*
 * Keeps framework bundles as elements in a flash store, which may be simulated by a file, and
 * gives each bundle local directories on disk for native code and data. A flash element named
 * "$Master$" holds an XML table of each bundle's flash element id, status, generation and
 * metadata, the flash ids queued for deletion, and the next bundle id. Committed changes rewrite
 * that table as a new master element with a higher serial number. Startup order is the
 * constructor, then initialize(Framework), then initializeStorage or getInstalledBundles; these
 * pick the newest master that parses and rebuild bundles from it through MasterElementParser and
 * createBundle. Install, update and uninstall return BundleStorage objects whose modify, commit
 * and undo calls act on the shared bundlesData table; lazy commits defer flash deletions to
 * flashElementRemoveList until compactStorage runs.
 */
package com.ibm.osg.smf.platform.flash;

import com.ibm.ive.eccomm.flash.FlashElement;
import com.ibm.ive.eccomm.flash.FlashOutputStream;
import com.ibm.ive.eccomm.flash.FlashStore;
import com.ibm.ive.eccomm.flashtools.FlashTools;
import com.ibm.osg.smf.Msg;
import com.ibm.osg.smf.platform.BundleEntry;
import com.ibm.osg.smf.platform.BundleFile;
import com.ibm.osg.smf.platform.BundleStorage;
import com.ibm.osg.smf.platform.ContentLength;
import com.ibm.osg.smf.platform.Framework;
import com.ibm.osg.smf.platform.PermissionStorage;
import com.ibm.osg.smf.platform.Platform;
import com.ibm.oti.vm.JxeUtil;
import com.ibm.pvc.picoxml.DefaultApplication;
import com.ibm.pvc.picoxml.XmlDocumentElement;
import com.ibm.pvc.picoxml.XmlException;
import com.ibm.pvc.picoxml.XmlInvalidException;
import com.ibm.pvc.picoxml.XmlParser;
import com.ibm.pvc.reliablefile.ReliableFile;
import com.ibm.pvc.reliablefile.ReliableFileInputStream;
import com.ibm.pvc.reliablefile.ReliableFileOutputStream;
import com.ibm.pvc.resman.MemorySpaceAdapter;
import com.ibm.pvc.resman.MemorySpaceReference;
import com.ibm.pvc.resman.ResourceManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

/**
 * Platform backed by flash elements for bundle content and by a directory tree under
 * bundlesDataRootDirectory for per-generation local stores, shared data and permission files.
 */
public class FlashBundleStore implements Platform {
	/**
	 * Command line parms for using a simulated flash file system.
	 * reset will cause the flashfile and bundle data file areas to be reset.
	 * compact will cause the flashfile to be compacted.
	 * filename=&lt;name&gt; its filename and location.
	 * filesize=&lt;size&gt; specifies the size of the simulated flash in MB.
	 */
	boolean reset = false;
	/**
	 * Set by the "compact" option; the flash file is compacted once, after any reset, during
	 * initializeFlashSimulator.
	 */
	boolean compact = false;
	/**
	 * -1 means no "filesize=" option was given, so an existing flash file of any size is reused,
	 * or a new one of DEFAULT_FLASH_FILE_SIZE_MB is made.
	 */
	int fileSize = -1;
	/**
	 * Null or empty means no "filename=" option, so the name comes from FlashTools or falls back
	 * to DEFAULT_FLASH_FILE.
	 */
	String fileName = null;

	Framework framework;
	/**
	 * Chosen in initializeFlashSimulator; resetStorage resets the flash file only when this is
	 * non-null.
	 */
	String flashSimulatorFileName;
	/**
	 * Null when the flashBundlesDataDirectory property is unset; then no local stores are created
	 * and the directory methods return null or true without touching disk.
	 */
	File bundlesDataRootDirectory;
	/**
	 * Flash element ids whose deletion was deferred by a lazy commit. It is written as the
	 * master's DeleteList, refilled from it by MasterElementParser at startup, and drained by
	 * compactStorageFlash.
	 */
	Vector flashElementRemoveList;
	/**
	 * Set before loading starts, so the master is read at most once even if reading fails.
	 */
	private boolean bundleListsInitialized;
	/**
	 * Maps each Bundle to its BundleData; the BundleList of every master element written is built
	 * from these values.
	 */
	private Hashtable bundlesData;
	/**
	 * Filled only by MasterElementParser.endDocument with the bundles restored at startup.
	 */
	private Vector installedBundles;
	PermissionStorage permissionStore;
	/**
	 * After startup this is one past the serial of the master that was chosen; each master write
	 * uses it and then increments it.
	 */
	private long nextMasterElementSerialNumber;
	/**
	 * Starts at 1 and is replaced by the NextBundleID value of the parsed master; getNextBundleID
	 * hands it out.
	 */
	long nextBundleID;
	private Properties properties;

	public static final String DATA_DIR = "data";
	public static final String DEFAULT_FLASH_FILE = "flash_file.dat";
	public static final int DEFAULT_FLASH_FILE_SIZE_MB = 4;

	public FlashBundleStore(String[] options) {
		initialize(options);
	}

	/**
	 * Perform initializations of this instance.
	 */
	protected void initialize(String[] options) {
		// The properties must be loaded here, because createBundlesDataRootDirectory reads them
		// later in initialize(Framework).
		loadProperties();
		bundleListsInitialized = false;
		nextMasterElementSerialNumber = 0L;
		flashElementRemoveList = new Vector();
		installedBundles = new Vector(37);
		bundlesData = new Hashtable(37);
		nextBundleID = 1L;
		try {
			// Options are parsed only when FlashTools reports a flash file name; if that lookup
			// throws IOException, the VM exits.
			if (FlashTools.getFlashFile() != null) {
				initializeFlashSimulatorOptions(options);
			}
		} catch (IOException ioe) {
			System.err.println("Error getting flash simulation file name");
			ioe.printStackTrace();
			System.exit(-1);
		}
	}

	protected void initializeFlashSimulatorOptions(String[] options) {
		// process user specified flash simulation options
		if (options != null) {
			for (int i = 0; i < options.length; i++) {
				String arg = options[i];
				if (arg.equalsIgnoreCase("reset")) {
					reset = true;
				} else if (arg.equalsIgnoreCase("compact")) {
					compact = true;
				} else if (arg.indexOf("=") != -1) {
					// Only a "key=value" pair with exactly two tokens is used; for example,
					// "filesize=8" sets fileSize to 8, while "filename=" (one token) or "a=b=c"
					// (three tokens) is ignored.
					StringTokenizer tokenizer = new StringTokenizer(arg, "=");
					if (tokenizer.countTokens() == 2) {
						String key = tokenizer.nextToken();
						if (key.equalsIgnoreCase("filename")) {
							fileName = tokenizer.nextToken();
						} else if (key.equalsIgnoreCase("filesize")) {
							// A non-numeric size throws NumberFormatException, which nothing in
							// this class catches.
							fileSize = Integer.parseInt(tokenizer.nextToken());
						}
					}
				}
			}
		}

	}

	/**
	 * @see com.ibm.osg.smf.platform.Platform#initialize
	 */
	public void initialize(Framework framework) {
		this.framework = framework;
		createBundlesDataRootDirectory();
		initializeFlashSimulator();
	}

	protected void initializeFlashSimulator() {
		try {
			// The file name is taken from the first of these that is set: the "filename=" option,
			// the name FlashTools already has, or DEFAULT_FLASH_FILE.
			if (fileName != null && fileName.length() > 0) {
				flashSimulatorFileName = fileName;
				// use the command line flash settings.
			} else {
				flashSimulatorFileName = FlashTools.getFlashFile();
				if (flashSimulatorFileName == null || flashSimulatorFileName.length() == 0) {
					flashSimulatorFileName = DEFAULT_FLASH_FILE;
				}
			}

			StringBuffer sb = new StringBuffer(80);
			File flash = new File(flashSimulatorFileName);
			// Use the supplied flash file if the settings match.
			if (flash.exists() && (fileSize == -1 || fileSize == flash.length() / (1024L * 1024L))) {
				// Records the actual size of the reused file, so that the log line reports it.
				fileSize = (int) (flash.length() / (1024 * 1024));
				sb.append("Using");
				if (!flashSimulatorFileName.equals(FlashTools.getFlashFile())) {
					// FlashTools is pointed at the chosen file only when it was naming a different
					// one.
					FlashTools.setFlashFile(flashSimulatorFileName);
				}
			} else {
				if (fileSize == -1) {
					fileSize = DEFAULT_FLASH_FILE_SIZE_MB;
				}
				// A new file is created when none exists or the requested size differs, at the
				// requested size or the 4 MB default.
				FlashTools.createFlashFile(fileSize, flashSimulatorFileName);
				sb.append("Created");
			}

			sb.append(" flash simulator file: ");
			sb.append(new File(flashSimulatorFileName).getAbsolutePath());
			sb.append(" (");
			sb.append(fileSize);
			sb.append("MB)");
			System.out.println(sb.toString());

			// Reset runs after the flash file is chosen, so resetStorage sees a non-null
			// flashSimulatorFileName. It also runs after initialize(Framework) has set
			// bundlesDataRootDirectory, so that directory is wiped too.
			if (reset)
				resetStorage();

			if (compact) {
				System.out.println("Compacting flash"); //$NON-NLS-1$
				FlashTools.compactFlashFile();
			}
		} catch (IOException ioe) {
			if (flashSimulatorFileName != null) {
				System.err.println("Error accessing flash file: " + flashSimulatorFileName); //$NON-NLS-1$
			} else {
				System.err.println("Error accessing flash store"); //$NON-NLS-1$
			}
			ioe.printStackTrace();
			// Any IOException while choosing, creating or compacting the flash file ends the VM.
			System.exit(-1);
		}
	}

	/**
	 * Initialize internal startup lists. Used by getInstalledBundles and other
	 * methods. initializeStorage must be called before any bundle file is
	 * installed.
	 */
	public void initializeStorage() {
		initializeBundleLists();
	}

	/**
	 * Initialize internal startup lists. Used by getInstalledBundles and other
	 * methods.
	 */
	synchronized void initializeBundleLists() {
		if (!bundleListsInitialized) {
			bundleListsInitialized = true;
			FlashStore store = FlashStore.getCurrent();
			FlashElement[] elements;
			try {
				// When the flash cannot be listed, the load proceeds as though the flash were
				// empty, and no bundles are restored.
				elements = store.listElements();
			} catch (IOException ioe) {
				System.err.println("Unable to access flash!"); //$NON-NLS-1$
				elements = new FlashElement[0];
			}

			// build vector of master elements
			Vector master = new Vector(2);
			FlashElement current = null;
			// current stays null in this loop, so every "$Master$" element is collected: the newest
			// that parses is kept below and the others are deleted.
			for (int i = 0; current == null && i < elements.length; i++) {
				FlashElement element = elements[i];
				String name = (String) element.getAttributes().get("ElementName"); //$NON-NLS-1$
				if (name != null && name.equals("$Master$")) { //$NON-NLS-1$
					master.addElement(element);
				}
			}

			// find the latest master element and parse it, remove the corrupt
			// master elements, others are redundant
			boolean more = true;
			long currentSerialNumber = -1L;
			// Each pass picks the highest-numbered master still in the list and tries to parse it.
			// A master that fails to parse is deleted, and the next pass tries the next-highest
			// one.
			while (more && master.size() > 0) {
				current = null;
				currentSerialNumber = -1L;
				for (int i = 0; i < master.size(); i++) {
					FlashElement element = (FlashElement) master.elementAt(i);

					long serialNumber;
					try {
						serialNumber = Long.parseLong((String) element.getAttributes().get("SerialNumber")); //$NON-NLS-1$
					} catch (NumberFormatException nfe) {
						master.removeElement(element);
						// Steps back because removeElement shifted the following element into this
						// index.
						i--;
						serialNumber = -1L;
						try {
							store.deleteElement(element);
						} catch (IOException ioe) {
							System.err.println("Unable to remove corrupt flash master element!"); //$NON-NLS-1$
						}
					}

					// If every serial number is malformed, serialNumber stays at -1, current stays null
					// and the while loop ends.
					if (serialNumber > currentSerialNumber) {
						current = element;
						currentSerialNumber = serialNumber;
					}
				}

				if (current != null) {
					// The chosen master is taken out of the list before parsing, so the cleanup
					// loop below never deletes the master that was used.
					master.removeElement(current);
					try {
						XmlParser parser = new XmlParser(new MasterElementParser(this));
						parser.parse(current.getAddress().getInputStream());
						// The first successful parse ends the search; any masters still listed are
						// older ones.
						more = false;
					} catch (XmlException xe) {
						try {
							store.deleteElement(current);
						} catch (IOException ioe) {
							System.err.println("Unable to remove corrupt flash master element!"); //$NON-NLS-1$
						}
					}
				}
			}

			// delete remaining redundant master elements
			for (int i = 0; i < master.size(); i++) {
				FlashElement element = (FlashElement) master.elementAt(i);
				try {
					store.deleteElement(element);
				} catch (IOException ioe) {
					System.err.println("Unable to remove redundant flash master element!"); //$NON-NLS-1$
				}
			}

			if (current != null) {
				// For example, if masters 4 and 5 exist and 5 parses, the next master written gets
				// serial 6 and master 4 is deleted.
				nextMasterElementSerialNumber = currentSerialNumber + 1L;
			}
		}
	}

	/**
	 * load system properties from the specified properties file.
	 * 
	 * @return The Properties object.
	 */
	protected Properties loadProperties() {
		InputStream in = null;
		// The properties file name comes from the system property com.ibm.osg.smf.properties, with
		// smf.properties as the default.
		String propfile = System.getProperty("com.ibm.osg.smf.properties", "smf.properties"); //$NON-NLS-1$
		// The System properties object itself is used, so entries loaded from the file become
		// system properties, and getProperties returns this same object.
		properties = System.getProperties();
		try {
			File f = new File(propfile);
			// The file is searched for in this order: the file system, then a resource next to
			// this class, then a resource next to the framework's class once a framework is set.
			if (f.exists()) {
				in = new FileInputStream(f);
			}
			if (in == null) {
				in = getClass().getResourceAsStream(propfile);
			}
			if (in == null && framework != null) {
				in = framework.getClass().getResourceAsStream(propfile);
			}
			if (in != null) {
				try {
					// The stream is closed in finally whether or not load succeeds; an error on
					// close is ignored.
					properties.load(new BufferedInputStream(in));
				} finally {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			} else {
				System.err.println("Unable to find " + propfile); //$NON-NLS-1$
			}
		} catch (IOException e) {
			System.err.println("Unable to load " + propfile //$NON-NLS-1$
					+ "; " + e.getMessage()); //$NON-NLS-1$
		}
		return properties;
	}

	void addBundle(Bundle bundle, BundleData data) {
		bundlesData.put(bundle, data);
	}

	void commitInstall(Bundle bundle) throws BundleException {
		// By commit time the flash element, the directory and the record already exist from
		// modify, so only the master table has to be rewritten.
		updateFlashMasterElement();
	}

	void commitUninstall(Bundle bundle, boolean lazy) throws BundleException {
		// The flash id must be read before removeBundle drops the record that holds it.
		String flashID = getFlashId(bundle);

		if (lazy) {
			if (flashID != null) {
				// A lazy commit only queues the element. The bundle's directory is left for
				// compactStorageFiles, which removes directories of bundles that are no longer in
				// bundlesData.
				flashElementRemoveList.addElement(flashID);
			}
		} else {
			removeBundleDataDirectory(bundle.getBundleId());
			if (flashID != null) {
				try {
					FlashStore.getCurrent().deleteElementID(flashID);
				} catch (IOException ioe) {
					throw new BundleException("Error updating flash", ioe); //$NON-NLS-1$
				}
			}
		}

		removeBundle(bundle);
		// The rewritten master no longer lists the bundle. A lazily queued id is written into its
		// DeleteList, so the deferred deletion survives a restart.
		updateFlashMasterElement();
	}

	/**
	 * The bundle passed here is the updated bundle, whose record already names the new flash
	 * element and generation.
	 */
	void commitUpdate(Bundle bundle, int oldgen, String oldflashID, boolean lazy) throws BundleException {
		if (lazy) {
			if (oldflashID != null) {
				flashElementRemoveList.addElement(oldflashID);
			}
		} else {
			if (oldflashID != null) {
				try {
					FlashStore.getCurrent().deleteElementID(oldflashID);
				} catch (IOException ioe) {
					throw new BundleException("Could not remove old bundle data", ioe); //$NON-NLS-1$
				}
			}
			removeBundleGenerationDirectory(bundle.getBundleId(), oldgen);
		}

		updateFlashMasterElement();
	}

	/**
	 * @see com.ibm.osg.smf.platform.Platform#compactStorage
	 */
	public void compactStorage() {
		// Disk directories are compacted before flash elements.
		compactStorageFiles();
		compactStorageFlash();
	}

	void compactStorageFiles() {
		// delete data directories associated with removed bundles
		if (bundlesDataRootDirectory != null && bundlesDataRootDirectory.exists()) {
			String[] bundledirs = bundlesDataRootDirectory.list();
			// Names are bundle ids. Other entries, such as the permission store's directory, are
			// skipped.
			for (int i = 0; i < bundledirs.length; i++) {
				File bundledata = new File(bundlesDataRootDirectory, bundledirs[i]);

				long bundleid;
				try {
					bundleid = Long.parseLong(bundledirs[i]);
				} catch (NumberFormatException nfe) {
					System.err.println("FlashBundleStore encountered unexpected directory " + bundledata.getAbsolutePath());
					continue;
				}

				// A linear search over the bundles that are known; it returns null for a bundle
				// that has been uninstalled.
				Bundle bundle = getBundle(bundleid);
				if (bundle != null) {
					int generation;
					try {
						generation = getGenerationNumber(bundle);
					} catch (BundleException ioe) {
						System.err.println("FlashBundleStore cannot get generation for bundle " + bundle);
						// A failed generation lookup stops the whole pass, so later directories
						// are left as they are.
						return;
					}

					// remove data from non-currently used generations
					String[] gendirs = bundledata.list();
					for (int j = 0; j < gendirs.length; j++) {
						// The shared data directory is kept through every generation.
						if (!gendirs[j].equals(DATA_DIR)) {
							File gendata = new File(bundledata, gendirs[j]);
							try {
								int gen = Integer.parseInt(gendirs[j]);
								if (generation != gen) {
									remove(gendata);
								}
							} catch (NumberFormatException nfe) {
								System.err.println("FlashBundleStore encountered unexpected directory " + gendata.getAbsolutePath());
							}
						}
					}
				} else {
					// this bundle has been deleted, remove its files
					remove(bundledata);
				}
			}
		}
	}

	void compactStorageFlash() {
		// remove flash files associated with removed bundles
		if (flashElementRemoveList.size() > 0) {
			FlashStore store = FlashStore.getCurrent();
			// A copy is enumerated, because ids are removed from the live list inside the loop.
			Enumeration enumeration = ((Vector) flashElementRemoveList.clone()).elements();
			try {
				while (enumeration.hasMoreElements()) {
					String id = (String) enumeration.nextElement();
					store.deleteElementID(id);
					// An id leaves the queue only after its element is deleted. On an exception,
					// the remaining ids stay queued and the master is not rewritten.
					flashElementRemoveList.removeElement(id);
				}
				// The master is rewritten so that its DeleteList no longer names the elements just
				// removed.
				updateFlashMasterElement();
			} catch (Exception e) {
				System.err.println("Error compacting flash store: " + e); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Builds a framework bundle from a flash element, using the BundleID, Location and LocalStore
	 * attributes that writeBundleToFlash set. Startup passes the parsed record; a fresh install
	 * passes null, which also extracts native code and creates a record.
	 */
	Bundle createBundle(FlashElement element, BundleData data) throws BundleException {
		long id;
		try {
			id = Long.parseLong((String) element.getAttributes().get("BundleID")); //$NON-NLS-1$
		} catch (Exception e) {
			throw new BundleException("Missing or malformed BundleID in flash element", e); //$NON-NLS-1$
		}

		String loc = (String) element.getAttributes().get("Location"); //$NON-NLS-1$
		if (loc == null) {
			throw new BundleException("Missing Location in flash element"); //$NON-NLS-1$
		}
		BundleFile.OSMemory bundleFile;
		try {
			// The bundle file reads the JAR straight from the element's flash address.
			bundleFile = new BundleFile.OSMemory(element.getAddress(), loc);
		} catch (IOException e) {
			throw new BundleException("Unable to create bundle JarFile", e); //$NON-NLS-1$
		}
		String localstore = (String) element.getAttributes().get("LocalStore"); //$NON-NLS-1$
		// localstore is null when no data root is configured.
		Bundle bundle = framework.createBundle(id, bundleFile, localstore, loc);

		if (data != null) {
			addBundle(bundle, data);
		} else {
			// The record is added once the native code is out, so a failure leaves the old one.
			installNativeCode(bundleFile, bundle, localstore);
			// The new record defaults to generation 1 and status 0; createNewBundle then sets the
			// real generation.
			addBundle(bundle, new BundleData(element.getID()));
		}

		return bundle;
	}

	void createBundlesDataRootDirectory() {
		// The data root is configured only by this property; if it is unset, local stores are not
		// used.
		String dir = (String) getProperties().get("com.ibm.osg.smf.flashBundlesDataDirectory"); //$NON-NLS-1$
		if (dir != null && dir.length() > 0) {
			bundlesDataRootDirectory = new File(dir);

			if (!bundlesDataRootDirectory.exists()) {
				// A failed mkdirs is only logged, and the field still points at the missing
				// directory.
				if (!bundlesDataRootDirectory.mkdirs()) {
					System.err.println("FlashBundleStore cannot create directory: " + bundlesDataRootDirectory.getAbsolutePath());
				}
			}
		}
	}

	// side effect: created data directory
	String createBundleDataDirectory(long bundleId, int generation) throws BundleException {
		// The layout is root/<id>/data, shared across generations, and root/<id>/<generation>, the
		// local store. For example, id 5 at generation 2 returns the path of root/5/2 and ensures
		// that root/5/data exists.
		if (bundlesDataRootDirectory == null) {
			return null;
		}

		File dir = new File(bundlesDataRootDirectory, String.valueOf(bundleId));
		if (!dir.exists()) {
			if (!dir.mkdir()) {
				throw new BundleException("Cannot create directory: " + dir.getAbsolutePath());
			}
		}

		File data = new File(dir, DATA_DIR);
		if (!data.exists()) {
			if (!data.mkdir()) {
				throw new BundleException("Cannot create directory: " + data.getAbsolutePath());
			}
		}

		dir = new File(dir, String.valueOf(generation));
		if (!dir.exists()) {
			if (!dir.mkdir()) {
				throw new BundleException("Cannot create directory: " + dir.getAbsolutePath());
			}
		}

		return dir.getAbsolutePath();
	}

	Bundle createNewBundle(long id, int generation, String location, URLConnection source) throws BundleException {
		InputStream bundleInputStream;
		try {
			bundleInputStream = source.getInputStream();
		} catch (IOException ioe) {
			throw new BundleException("Cannot read bundle file " + location, ioe);
		}

		// A length known in advance is needed, because writeBundleToFlash sizes the flash element
		// before copying into it.
		int length = source.getContentLength();
		if (length < 0 && bundleInputStream instanceof ContentLength) {
			length = ((ContentLength) bundleInputStream).getContentLength();
		}

		// When neither the connection nor the stream reports a length, the whole bundle is
		// buffered in memory. Its size becomes the length, and the buffer replaces the stream.
		if (length < 0) {
			try {
				ByteArrayOutputStream o = new ByteArrayOutputStream();
				byte buffer[] = new byte[2048];
				int count;
				// The copy stops when read returns 0 or -1.
				while ((count = bundleInputStream.read(buffer, 0, buffer.length)) > 0) {
					o.write(buffer, 0, count);
				}
				length = o.size();
				try {
					bundleInputStream.close();
				} catch (IOException e) {
				}
				bundleInputStream = new ByteArrayInputStream(o.toByteArray());
			} catch (Exception e) {
				try {
					bundleInputStream.close();
				} catch (IOException ignore) {
				}
				throw new BundleException("Error reading bundle data", e);
			}
		}

		// an id of 0 asks for a newly assigned bundle id
		if (id == 0L) {
			id = getNextBundleID();
		}
		// The directory is made before the flash write, so that its path can be stored in the
		// element's LocalStore attribute.
		String localstore = createBundleDataDirectory(id, generation);

		try {
			Bundle bundle = writeBundleToFlash(location, id, localstore, bundleInputStream, length);
			// Replaces the generation 1 default given in createBundle with the requested
			// generation, and resets the status to 0.
			setBundleStatus(bundle, generation, 0);
			return bundle;
		} catch (BundleException be) {
			// A failed write leaves no directory of the generation it made behind.
			removeBundleGenerationDirectory(id, generation);
			throw be;
		} finally {
			try {
				// The source stream is closed on both success and failure.
				bundleInputStream.close();
			} catch (IOException e) {
			}
		}
	}

	public String findLibrary(Bundle b, String name) {
		String localstore = framework.getLocalStore(b);
		if (localstore != null) {
			// The platform-specific library name is tried first; for example,
			// System.mapLibraryName("foo") gives "libfoo.so" on Linux or "foo.dll" on Windows. The
			// raw name is tried after it. installNativeCode copies native files here under the
			// last segment of their path.
			String mappedName = System.mapLibraryName(name);
			File lib = new File(localstore, mappedName);
			if (lib.exists()) {
				return lib.getAbsolutePath();
			} else {
				lib = new File(localstore, name);
				if (lib.exists()) {
					return lib.getAbsolutePath();
				}
			}
		}
		return null;
	}

	/**
	 * Bundles are matched by bundle id rather than by identity, with a linear scan over the keys
	 * of bundlesData.
	 */
	Bundle getBundle(long id) {
		Enumeration enumeration = bundlesData.keys();
		while (enumeration.hasMoreElements()) {
			Bundle bundle = (Bundle) enumeration.nextElement();
			if (bundle.getBundleId() == id) {
				return bundle;
			}
		}
		return null;
	}

	/**
	 * Throws instead of returning null, so its callers never see a missing record.
	 */
	BundleData getBundleData(Bundle bundle) throws BundleException {
		BundleData data = (BundleData) bundlesData.get(bundle);
		if (data == null) {
			throw new BundleException("Bundle not found: " + bundle); //$NON-NLS-1$
		}
		return data;
	}

	/**
	 * @see com.ibm.osg.smf.platform.Platform#getDataFile
	 */
	public File getDataFile(Bundle b, String filename) {
		String localstore = framework.getLocalStore(b);
		if (localstore != null) {
			// The local store is the generation directory, so "../data" reaches the shared data
			// directory; for example, root/5/2/../data becomes root/5/data once canonicalized.
			File dataDirectory = new File(localstore, ".." + File.separator + DATA_DIR); //$NON-NLS-1$
			try {
				return new File(dataDirectory.getCanonicalPath(), filename);
			} catch (IOException ignore) {
			}
		}
		// Returns null when the bundle has no local store or the path cannot be canonicalized.
		return null;
	}

	String getFlashId(Bundle bundle) throws BundleException {
		return getBundleData(bundle).getFlashId();
	}

	int getGenerationNumber(Bundle bundle) throws BundleException {
		return getBundleData(bundle).getGeneration();
	}

	/**
	 * @see com.ibm.osg.smf.platform.Platform#getStatus
	 */
	public int getStatus(Bundle bundle) throws BundleException {
		return getBundleData(bundle).getStatus();
	}

	public String getMetadata(Bundle bundle) throws BundleException {
		return getBundleData(bundle).getMetaData();
	}

	/**
	 * @see com.ibm.osg.smf.platform.Platform#getInstalledBundles
	 */
	public Vector getInstalledBundles() {
		if (!bundleListsInitialized) {
			initializeBundleLists();
		}
		return installedBundles;
	}

	synchronized long getNextBundleID() {
		// A synchronized post-increment, so ids run 1, 2, 3 and so on. The counter reaches flash
		// only when a master element is written next.
		return nextBundleID++;
	}

	/**
	 * @see com.ibm.osg.smf.platform.Platform#getPermissionStorage
	 */
	public PermissionStorage getPermissionStorage() throws IOException {
		if (permissionStore == null) {
			// Double-checked creation, so only one PermissionData is built even when threads race
			// here.
			synchronized (this) {
				if (permissionStore == null) {
					permissionStore = new PermissionData();
				}
			}
		}
		return permissionStore;
	}

	/**
	 * @see com.ibm.osg.smf.platform.Platform#getProperties
	 */
	public Properties getProperties() {
		return properties;
	}

	/**
	 * @see com.ibm.osg.smf.platform.Platform#getTotalFreeSpace
	 */
	public long getTotalFreeSpace() throws IOException {
		try {
			return FlashStore.getCurrent().getTotalFreeSpace();
		} catch (NullPointerException e) {
			throw new IOException("Flash natives are not available");
		}
	}

	/**
	 * @see com.ibm.osg.smf.platform.Platform#installBundle
	 */
	public BundleStorage installBundle(final String location, final URLConnection source) throws BundleException {
		return new BundleStorage() {
			private Bundle newBundle;

			public Bundle modify() throws BundleException {
				// Id 0 asks for a new bundle id, and a first install is always generation 1.
				newBundle = createNewBundle(0L, 1, location, source);
				return newBundle;
			}

			public void commit(boolean lazy) throws BundleException {
				commitInstall(newBundle);
			}

			public void undo() throws BundleException {
				// newBundle is null if modify failed, and undoInstall then does nothing.
				undoInstall(newBundle);
			}
		};
	}

	void installNativeCode(BundleFile bundleFile, Bundle bundle, String localStore) throws BundleException {
		// The framework chooses the native code entry paths that apply to this bundle; null means
		// there are none to copy.
		Vector nativeCode = framework.selectNativeCode(bundle);
		if (nativeCode != null) {
			if (localStore != null) {
				byte[] buf = new byte[1024];
				File dataDir = new File(localStore);
				for (int i = 0; i < nativeCode.size(); i++) {
					String nativeCodeName = (String) nativeCode.elementAt(i);
					String filename;
					int index = nativeCodeName.lastIndexOf('/');
					// Only the last path segment names the copied file; for example,
					// "lib/x86/libfoo.so" becomes "libfoo.so". A name ending in '/' or with no '/'
					// is used whole.
					if (index >= 0 && index < nativeCodeName.length() - 1) {
						filename = nativeCodeName.substring(index + 1);
					} else {
						filename = nativeCodeName;
					}

					BundleEntry entry = bundleFile.getEntry(nativeCodeName);
					if (entry == null) {
						throw new BundleException("Can't find native code: " + nativeCodeName);
					}
					try {
						InputStream in = entry.getInputStream();
						try {
							// Each library is written straight into the local store, replacing any
							// existing file of the same name.
							OutputStream out = new FileOutputStream(new File(dataDir, filename));
							try {
								int count;
								while ((count = in.read(buf)) > 0) {
									out.write(buf, 0, count);
								}
							} finally {
								out.close();
							}
						} finally {
							if (in != null) {
								in.close();
							}
						}
					} catch (IOException e) {
						throw new BundleException("Error installing native code: " + nativeCodeName, e);
					}
				}
			} else {
				// Native code cannot be copied out when there is no local store, which happens
				// when the data root is not configured.
				throw new BundleException(
						"Can't unpack native code. Missing com.ibm.ive.dataDirectory definiton in ive.properties.");
			}
		}
	}

	/**
	 * @see com.ibm.osg.smf.platform.Platform#mapLocationToURLConnection
	 */
	public URLConnection mapLocationToURLConnection(String location) throws BundleException {
		try {
			return (new URL(location)).openConnection();
		} catch (IOException io) {
			throw new BundleException("Cannot open URL connection on " + location, io);
		}
	}

	/**
	 * Rebuilds the generation directory for oldgen and copies the native code out again, from the
	 * flash element named by the bundle's current record. The undo paths use it after the
	 * directory was deleted.
	 */
	void recreateBundleDataDirectory(Bundle b, int oldgen) throws BundleException {
		String localstore = createBundleDataDirectory(b.getBundleId(), oldgen);
		if (localstore != null) {
			try {
				String flashId = getFlashId(b);
				FlashElement bundleElement = null;
				FlashElement[] elements = FlashStore.getCurrent().listElements();
				// The flash element is found by a linear scan that compares element ids with the
				// record's flash id.
				for (int i = 0; i < elements.length; i++) {
					if (elements[i].getID().equals(flashId)) {
						bundleElement = elements[i];
						break;
					}
				}

				if (bundleElement == null) {
					throw new BundleException("Unable to recreate bundle file for " + b);
				}

				String loc = (String) bundleElement.getAttributes().get("Location"); //$NON-NLS-1$
				if (loc == null) {
					throw new BundleException("Missing Location in flash element for " + b);
				}
				installNativeCode(new BundleFile.OSMemory(bundleElement.getAddress(), loc), b, localstore);
			} catch (Exception e) {
				// Every failure, including the BundleExceptions thrown above, is wrapped in one
				// exception that names the bundle.
				throw new BundleException("Unable to recreate local store for " + b, e);
			}
		}
	}

	boolean remove(File file) {
		// Deletes depth first, because a directory can be deleted only after it is empty.
		if (file.isDirectory()) {
			String[] children = file.list();
			for (int i = 0; i < children.length; i++) {
				remove(new File(file, children[i]));
			}
		}
		if (!file.delete()) {
			// try it again
			System.gc();
			System.gc();
			System.runFinalization();
			System.gc();
			System.gc();
			System.runFinalization();
			try {
				Thread.sleep(100);
			} catch (InterruptedException ignore) {
			}
			if (!file.delete()) {
				System.err.println("FlashBundleStore cannot remove bundle data file: " + file);
				// A failed child deletion is only logged, but it makes the parent's delete fail,
				// so the return value for a tree reflects the whole tree.
				return false;
			}
		}
		return true;
	}

	boolean removeBundleDataDirectory(long id) {
		if (bundlesDataRootDirectory != null) {
			File dir = new File(bundlesDataRootDirectory, String.valueOf(id));
			if (!dir.exists()) {
				// A directory that is already gone counts as removed.
				return true;
			}

			return remove(dir);
		}
		return true;
	}

	boolean removeBundleGenerationDirectory(long id, int gen) {
		if (bundlesDataRootDirectory != null) {
			File dir = new File(bundlesDataRootDirectory, String.valueOf(id));
			if (!dir.exists()) {
				return true;
			}
			dir = new File(dir, String.valueOf(gen));
			if (!dir.exists()) {
				return true;
			}

			return remove(dir);
		}
		return true;
	}

	void removeBundle(Bundle bundle) {
		bundlesData.remove(bundle);
	}

	void resetStorage() {
		// remove bundles data root directory
		if (bundlesDataRootDirectory != null) {
			// The whole data root is removed and then recreated empty, so local stores and
			// permission files are lost.
			if (remove(bundlesDataRootDirectory)) {
				System.out.println("Deleting directory: " + bundlesDataRootDirectory.getAbsolutePath());
			} else {
				System.err.println("Could not remove directory: " + bundlesDataRootDirectory.getAbsolutePath());
			}
		}
		createBundlesDataRootDirectory();

		// erase the contents of simulated flash file
		if (flashSimulatorFileName != null) {
			try {
				System.out.println("Resetting flash");
				// Erases every flash element, including master elements, so the next load finds no
				// bundles.
				FlashTools.resetFlashFile();
			} catch (IOException ioe) {
				System.err.println("Error accessing flash file: " + flashSimulatorFileName);
			}
		}
	}

	/**
	 * Sets both fields together; it does not rewrite the master, so callers do that.
	 */
	void setBundleStatus(Bundle bundle, int generationId, int status) throws BundleException {
		BundleData data = getBundleData(bundle);
		data.setStatus(status);
		data.setGeneration(generationId);
	}

	/**
	 * @see com.ibm.osg.smf.platform.Platform#setStatus
	 */
	public void setStatus(Bundle bundle, int status) throws BundleException {
		boolean changed;
		try {
			changed = getStatus(bundle) != status;
		} catch (BundleException be) {
			changed = true;
		}

		// The master is rewritten only when the status actually changes; for example, setting
		// status 2 over status 2 writes nothing to flash.
		if (changed) {
			setBundleStatus(bundle, getGenerationNumber(bundle), status);
			updateFlashMasterElement();
		}
	}

	public void setMetadata(Bundle bundle, String metadata) throws BundleException {
		if (metadata == null) {
			throw new NullPointerException();
		}
		BundleData data = getBundleData(bundle);
		if (data != null) {
			String oldmetadata = data.getMetaData();
			// Unchanged metadata leaves the master as it is.
			if (!oldmetadata.equals(metadata)) {
				data.setMetaData(metadata);
				updateFlashMasterElement();
			}
		} else {
			throw new BundleException("Unknown bundle " + bundle);
		}
	}

	void undoInstall(Bundle bundle) throws BundleException {
		if (bundle != null) {
			// The flash id is read before removeBundle drops the bundle's record.
			String flashID = getFlashId(bundle);
			// The directory, the record and the flash element are all removed, and the master is
			// then rewritten without the bundle.
			removeBundleDataDirectory(bundle.getBundleId());
			removeBundle(bundle);
			try {
				if (flashID != null) {
					try {
						FlashStore.getCurrent().deleteElementID(flashID);
					} catch (IOException ioe) {
						throw new BundleException("Error updating flash", ioe); //$NON-NLS-1$
					}
				}
			} catch (ClassCastException cce) {
			}
			updateFlashMasterElement();
		}
	}

	void undoUninstall(Bundle bundle, int oldgen) throws BundleException {
		// The generation directory and its native libraries are rebuilt, since a non-lazy
		// uninstall commit deletes the bundle's whole directory.
		recreateBundleDataDirectory(bundle, oldgen);

		String flashId = getFlashId(bundle);
		// The element is taken off the lazy delete list if it is there. An uninstall undone before
		// its commit never put it there.
		if (flashId != null) {
			flashElementRemoveList.removeElement(flashId);
		}
		// The bundle's generation goes back to oldgen and its status to 0.
		setBundleStatus(bundle, oldgen, 0);
		updateFlashMasterElement();
	}

	void undoUpdate(Bundle bundle, int oldgen, String oldflashID, int newgen, String newflashID) throws BundleException {
		// The new generation's directory goes first, before the old one is rebuilt.
		removeBundleGenerationDirectory(bundle.getBundleId(), newgen);
		// The record names the old element again before its native code is extracted anew.
		getBundleData(bundle).flashId = oldflashID;
		recreateBundleDataDirectory(bundle, oldgen);
		if (newflashID != null) {
			try {
				// The replacement element is deleted at once, never queued.
				FlashStore.getCurrent().deleteElementID(newflashID);
			} catch (IOException ioe) {
				throw new BundleException("Could not remove rejected replacement bundle data", ioe); //$NON-NLS-1$
			}
		}
		// The generation is rolled back too. The status of the current data is kept.
		setBundleStatus(bundle, oldgen, getStatus(bundle));
		updateFlashMasterElement();
	}

	/**
	 * @see com.ibm.osg.smf.platform.Platform#uninstallBundle
	 */
	public BundleStorage uninstallBundle(final Bundle bundle) throws BundleException {
		// uninstallBundle's modify only records the current generation, so undo can rebuild that
		// generation's directory.
		return new BundleStorage() {
			private int generation;

			public Bundle modify() throws BundleException {
				try {
					generation = getGenerationNumber(bundle);
				} catch (Exception e) {
					throw new BundleException("Invalid generation id for " + bundle, e);
				}
				return bundle;
			}

			public void commit(boolean lazy) throws BundleException {
				commitUninstall(bundle, lazy);
			}

			public void undo() throws BundleException {
				undoUninstall(bundle, generation);
			}
		};
	}

	/**
	 * @see com.ibm.osg.smf.platform.Platform#updateBundle
	 */
	public BundleStorage updateBundle(final Bundle bundle, final URLConnection source) throws BundleException {
		return new BundleStorage() {
			private Bundle newBundle;
			private String oldFlashId;
			private String newFlashId;
			private int oldGeneration;
			private int newGeneration;

			public Bundle modify() throws BundleException {
				BundleData oldData = getBundleData(bundle);

				oldGeneration = oldData.getGeneration();
				oldFlashId = oldData.getFlashId();
				// An update writes a new element under the same bundle id, with the generation
				// raised by one; for example, generation 2 becomes 3, and the new local store is
				// root/<id>/3.
				newGeneration = oldGeneration + 1;

				newBundle = createNewBundle(bundle.getBundleId(), newGeneration, bundle.getLocation(), source);
				BundleData newData = getBundleData(newBundle);
				newFlashId = newData.getFlashId();
				// The old bundle's status and metadata carry over to the new record, so an update
				// keeps them.
				newData.setStatus(oldData.getStatus());
				newData.setMetaData(oldData.getMetaData());
				return newBundle;
			}

			public void commit(boolean lazy) throws BundleException {
				commitUpdate(newBundle, oldGeneration, oldFlashId, lazy);
			}

			public void undo() throws BundleException {
				// Undo goes through the old bundle, with both flash ids, so the new element can be
				// deleted and the old directory rebuilt.
				undoUpdate(bundle, oldGeneration, oldFlashId, newGeneration, newFlashId);
			}
		};
	}

	void updateFlashMasterElement() throws BundleException {
		MemorySpaceAdapter msa = ResourceManager.getMemorySpaceAdapter();
		// Whatever happens in the write, the memory space reference returned here is set as
		// current again in the finally block.
		MemorySpaceReference ref = msa.selectMemorySpaceOf(this.framework);
		try {
			writeNewMasterElement();
		} catch (IOException ioe) {
			// Flash IOExceptions are wrapped as BundleException for the storage callers.
			throw new BundleException("Error updating flash master element", ioe);
		} finally {
			msa.setCurrentMemorySpace(ref);
		}
	}

	Bundle writeBundleToFlash(String location, final long id, String localstore, InputStream input, int length) throws BundleException {
		Bundle bundle = null;

		FlashStore store = FlashStore.getCurrent();
		try {
			// The bundle must fit in one free block; for example, a 300000-byte bundle fails when
			// the largest free block is 262144 bytes.
			int largestBlock = store.getLargestFreeBlock();
			if (largestBlock < length) {
				throw new BundleException("Insufficient resources: bundle size = " + length + " > largest free block = " //$NON-NLS-1$//$NON-NLS-2$
						+ largestBlock);
			}
		} catch (IOException ioe) {
			throw new BundleException("Cannot get largest free flash block", ioe); //$NON-NLS-1$
		}

		Hashtable attributes = new Hashtable(7);
		attributes.put("BundleID", Long.toString(id)); //$NON-NLS-1$
		attributes.put("Location", location); //$NON-NLS-1$
		if (localstore != null) {
			attributes.put("LocalStore", localstore); //$NON-NLS-1$
		}

		FlashElement element = null;
		FlashOutputStream flashStream = null;
		try {
			// The element is created at its full length before any byte is written, which is why
			// callers must know the length first.
			element = store.createElement(length, attributes);
			long limit = element.getPointer();
			flashStream = element.getOutputStream();
			// Copies length bytes from the input into the element in 1024-byte chunks through
			// JxeUtil, given the element's pointer as its last argument.
			JxeUtil.relocateJxeStreaming(input, flashStream, length, 1024, limit);
			flashStream.close();
			// Setting the stream to null after close lets the catch block tell an open stream from
			// a closed element.
			flashStream = null;
			// With null data, native code is copied out and a record is added. If that fails, the
			// catch below deletes the element as well.
			bundle = createBundle(element, null);
		} catch (Exception e) {
			try {
				if (flashStream != null) {
					// Partial writes are discarded. closeDelete is used while the stream is
					// open, otherwise the bare element is deleted.
					flashStream.closeDelete();
				} else if (element != null) {
					store.deleteElement(element);
				}
			} catch (IOException ioe) {
			}
			throw new BundleException("Cannot save bundle file " + location, e);
		}

		return bundle;
	}

	/**
	 * Write a new master element in the flash including the current generation
	 * and status information, remove the old master element
	 */
	synchronized void writeNewMasterElement() throws IOException {
		// The XML text is built in memory first, so its byte length is known before the flash
		// element is created.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		OutputStreamWriter writer = new OutputStreamWriter(out);
		int deletenum = flashElementRemoveList.size();
		writer.write("<MasterTable>\r\n");
		// The DeleteList is written empty as "<DeleteList/>" when nothing is queued; otherwise it
		// has one Element line per queued ROM_ID.
		writer.write("<DeleteList");
		if (deletenum != 0) {
			writer.write(">\r\n");
			for (int i = 0; i < deletenum; i++) {
				writer.write("<Element ROM_ID=\"");
				writer.write((String) flashElementRemoveList.elementAt(i));
				writer.write("\"/>\r\n");
			}
			writer.write("</DeleteList>\r\n");
		} else {
			writer.write("/>\r\n");
		}

		writer.write("<BundleList>\r\n");
		Enumeration enumeration = bundlesData.elements();
		while (enumeration.hasMoreElements()) {
			BundleData data = (BundleData) enumeration.nextElement();
			String id = data.getFlashId();
			// Records without a flash id are left out of the table.
			if (id != null) {
				writer.write("<Element ROM_ID=\"");
				writer.write(id);
				writer.write("\" Status=\"");
				writer.write(Integer.toString(data.getStatus()));
				writer.write("\" Generation=\"");
				writer.write(Integer.toString(data.getGeneration()));
				writer.write("\" MetaData=\"");
				// Metadata is escaped inside the attribute quotes; the parser turns it back.
				writer.write(data.getMetaData().replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;"));
				writer.write("\"/>\r\n");
			}
		}
		writer.write("</BundleList>\r\n");
		writer.write("<NextBundleID Value=\"");
		writer.write(Long.toString(nextBundleID));
		writer.write("\"/>\r\n");
		writer.write("</MasterTable>\r\n");
		// Closing the writer flushes its buffered characters into out before the bytes are taken.
		writer.close();	
		byte buf[] = out.toByteArray();
		FlashStore store = FlashStore.getCurrent();
		FlashElement[] elements = store.listElements();
		FlashElement master = null;
		// The current master is found before the new one is created, so the new master can never
		// be the one deleted below.
		for (int i = 0; master == null && i < elements.length; i++) {
			String name = (String) elements[i].getAttributes().get("ElementName"); //$NON-NLS-1$
			if (name != null && name.equals("$Master$")) { //$NON-NLS-1$
				master = elements[i];
			}
		}
		Hashtable attributes = new Hashtable();
		attributes.put("ElementName", "$Master$");//$NON-NLS-1$
		// Post-increment, so each master written gets a serial number higher than the one before.
		attributes.put("SerialNumber", Long.toString(nextMasterElementSerialNumber++)); //$NON-NLS-1$
		FlashOutputStream flashStream = store.createElement(buf.length, attributes).getOutputStream();
		try {
			flashStream.write(buf, 0, buf.length);
		} catch (IOException ioe) {
			// A master whose write failed is removed, so a partial table never stays on flash.
			flashStream.closeDelete();
			throw ioe;
		}
		flashStream.close();
		if (master != null) {
			// The old master is deleted only after the new one is closed. A stop in between leaves
			// two masters, and initializeBundleLists keeps the higher serial.
			store.deleteElement(master);
		}
	}

	/**
	 * My bundle data structure per bundle.
	 */
	class BundleData {
		/**
		 * Id of the flash element holding the bundle's JAR; undoUpdate assigns this field
		 * directly.
		 */
		String flashId;
		int status;
		int generation;
		String metaData;

		/**
		 * New records start at status 0, generation 1 and empty metadata.
		 */
		BundleData(String flashid) {
			flashId = flashid;
			status = 0;
			generation = 1;
			metaData = "";
		}

		String getFlashId() {
			return flashId;
		}

		int getGeneration() {
			return generation;
		}

		String getMetaData() {
			return metaData;
		}

		int getStatus() {
			return status;
		}

		void setGeneration(int generation) {
			this.generation = generation;
		}

		void setMetaData(String metaData) {
			this.metaData = metaData;
		}

		void setStatus(int status) {
			this.status = status;
		}
	}

	/**
	 * Stores each location's permission strings in its own file under root/permdata, plus a
	 * ".default" file for the null location. compactStorageFiles skips that directory because its
	 * name is not numeric.
	 */
	class PermissionData implements PermissionStorage {
		File permissionDir;
		/**
		 * Maps a location string to the file holding its permissions; it is filled by
		 * loadLocations and kept current by setPermissionData.
		 */
		Hashtable permissionFiles;
		File defaultData;

		/**
		 * The only file format version; any other version read back is rejected with an
		 * IOException.
		 */
		static final int PERMISSIONDATA_VERSION_1 = 1;
		static final int PERMISSIONDATA_VERSION = 1;

		PermissionData() throws IOException {
			permissionDir = new File(bundlesDataRootDirectory, "permdata"); //$NON-NLS-1$
			permissionFiles = new Hashtable();

			if (!permissionDir.exists()) {
				if (!permissionDir.mkdirs()) {
					throw new IOException(Msg.getString("PLATFORM_STORAGE_EXCEPTION") + "Unable to create directory: " //$NON-NLS-1$ //$NON-NLS-2$
							+ permissionDir.getPath());
				}
			}

			defaultData = new File(permissionDir, ".default"); //$NON-NLS-1$
			loadLocations();
		}

		public synchronized String[] getLocations() throws IOException {
			int count = permissionFiles.size();
			// No known locations gives null, not an empty array.
			if (count == 0) {
				return null;
			}

			String[] list = new String[count];
			Enumeration enumeration = permissionFiles.keys();
			for (int i = 0; i < count; i++) {
				list[i] = (String) enumeration.nextElement();
			}
			return list;
		}

		public synchronized String[] getPermissionData(String location) throws IOException {
			File file;
			// A null location means the default permissions; an unknown location or a missing file
			// gives null.
			if (location == null) {
				file = defaultData;
			} else {
				file = (File) permissionFiles.get(location);
				if (file == null) {
					return null;
				}
			}
			try {
				return readData(file);
			} catch (FileNotFoundException ex) {
				return null;
			}
		}

		public synchronized void setPermissionData(String location, String[] permissionSet) throws IOException {
			if (location == null) {
				// A null permission set deletes the stored data, and deleting an unknown location
				// does nothing.
				if (permissionSet == null) {
					// delete the file
					ReliableFile.delete(defaultData);
				} else {
					save(defaultData, null, permissionSet);
				}
			} else {
				File oldFile = (File) permissionFiles.get(location);
				if (permissionSet == null) {
					if (oldFile == null) {
						return;
					}
					permissionFiles.remove(location);
					ReliableFile.delete(oldFile);
				} else {
					// An existing location is rewritten in its own file, while a new location gets
					// a freshly named file from save.
					File newFile = save(oldFile, location, permissionSet);
					permissionFiles.put(location, newFile);
				}
			}
		}

		void loadLocations() throws IOException {
			String[] files = permissionDir.list();
			for (int i = 0; i < files.length; i++) {
				String filename = files[i];
				// Files ending in .new, .bak or .tmp are skipped, so only the primary files are
				// read.
				if (filename.endsWith(".new") || filename.endsWith(".bak") || filename.endsWith(".tmp")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					continue;
				File file = new File(permissionDir, filename);
				try {
					String location = readLocation(file);
					// A file whose stored location is null, such as ".default", which is saved
					// without a location, is not mapped.
					if (location != null) {
						permissionFiles.put(location, file);
					}
				} catch (FileNotFoundException ex) {
					// A file that vanished is skipped; other IOExceptions, such as a wrong
					// version, fail the constructor.
					continue;
				}
			}
		}

		private String readLocation(File file) throws IOException {
			DataInputStream in = new DataInputStream(new ReliableFileInputStream(file));
			try {
				String location;
				// File layout: an int version, a boolean for whether a location follows, the
				// location in UTF, an int count, and then count UTF permission strings.
				int version = in.readInt();
				switch (version) {
					case PERMISSIONDATA_VERSION_1: {
						if (in.readBoolean()) {
							location = in.readUTF();
						} else {
							location = null;
						}
						break;
					}
					default:
						throw new IOException(Msg.getString("PLATFORM_STORAGE_EXCEPTION")); //$NON-NLS-1$
				}
				return location;
			} finally {
				in.close();
			}
		}

		private String[] readData(File file) throws IOException {
			DataInputStream in = new DataInputStream(new ReliableFileInputStream(file));
			try {
				String[] permissionSet;

				int version = in.readInt();
				switch (version) {
					case PERMISSIONDATA_VERSION_1: {
						// skip the location
						if (in.readBoolean()) {
							// The location is read only to move past it before the permission
							// count.
							in.readUTF();
						}
						int count = in.readInt();
						permissionSet = new String[count];
						for (int i = 0; i < count; i++) {
							permissionSet[i] = in.readUTF();
						}
						break;
					}
					default:
						throw new IOException(Msg.getString("PLATFORM_STORAGE_EXCEPTION")); //$NON-NLS-1$
				}
				return permissionSet;
			} finally {
				in.close();
			}
		}

		File save(File oldFile, String location, String[] permissions) throws IOException {
			File file;
			if (oldFile == null) {
				// createTempFile is used only to get a unique "perm" file name in the directory;
				// the empty file it makes is deleted before writing.
				file = File.createTempFile("perm", "", permissionDir); //$NON-NLS-1$ //$NON-NLS-2$
				file.delete();
			} else {
				file = oldFile;
			}
			int count = permissions.length;
			DataOutputStream out = new DataOutputStream(new ReliableFileOutputStream(file));
			try {
				// For example, two permissions for a location are written as int 1, true, the
				// location, int 2 and then the two strings.
				out.writeInt(PERMISSIONDATA_VERSION);
				if (location == null) {
					out.writeBoolean(false);
				} else {
					out.writeBoolean(true);
					out.writeUTF(location);
				}
				out.writeInt(count); // number of permissions
				for (int i = 0; i < count; i++) {
					out.writeUTF(permissions[i]);
				}
			} finally {
				out.close();
			}
			return file;
		}
	}

	/**
	 * XML callbacks for one master element, which fill the store's DeleteList queue and next
	 * bundle id directly and rebuild bundles when the document ends.
	 */
	static class MasterElementParser extends DefaultApplication {
		/**
		 * Set of flashIDs for each installed bundle in BundleList
		 */
		private Hashtable installedBundleElementIDs;

		/**
		 * Set of flashIDs for objects to be deleted from flash
		 */
		private Vector deletedListElementIDs;

		/**
		 * Each list's opening tag sets these flags, and they decide where an Element tag goes.
		 */
		private boolean inDeleteList;
		private boolean inBundleList;

		private final FlashBundleStore bundleStore;

		public MasterElementParser(FlashBundleStore bundleStore) {
			this.bundleStore = bundleStore;
		}

		/**
		 * Called at start of Xml file parsing
		 * 
		 */
		public void beginDocument() {
			// A fresh table for each parse, so a master that failed earlier leaves no entries in
			// the next parse.
			installedBundleElementIDs = new Hashtable(37);
			// deletedListElementIDs is in BundleStore
			inBundleList = false;
			inDeleteList = false;
		}

		public void beginElement(XmlDocumentElement e) throws XmlInvalidException {
			if (e.getName().equals("DeleteList")) {
				inDeleteList = true;
				inBundleList = false;
			} else if (e.getName().equals("BundleList")) {
				inBundleList = true;
				inDeleteList = false;
			} else if (e.getName().equals("Element")) {
				String romID = e.getAttributeValue("ROM_ID");
				// An Element tag without a ROM_ID is ignored.
				if (romID != null) {
					if (inBundleList) {
						BundleData bd = bundleStore.new BundleData(romID);

						// Get Status
						String status = e.getAttributeValue("Status");
						if (status != null) {
							// The record is stored before its attributes are read. A missing
							// attribute throws XmlInvalidException, which makes
							// initializeBundleLists delete this master.
							installedBundleElementIDs.put(romID, bd);
							bd.setStatus(Integer.parseInt(status));
						} else {
							throw new XmlInvalidException("Tag is missing the Status attribute");
						}

						// Get Generation
						String generation = e.getAttributeValue("Generation");
						if (generation != null) {
							bd.setGeneration(Integer.parseInt(generation));
						} else {
							throw new XmlInvalidException("Tag is missing the Generation attribute");
						}

						String metaData = e.getAttributeValue("MetaData");
						if (metaData == null) {
							metaData = "";
						}
						bd.setMetaData(metaData);
					} else if (inDeleteList) {
						// Queued deletions go straight onto the store's list.
						bundleStore.flashElementRemoveList.addElement(romID);
					} else {
						throw new XmlInvalidException("Element may only occur within DeleteList or BundleList");
					}
				}
			} else if (e.getName().equals("NextBundleID")) {
				String next = e.getAttributeValue("Value");
				if (next != null) {
					try {
						// Replaces the default of 1, so new installs continue numbering from the
						// saved value.
						bundleStore.nextBundleID = Long.parseLong(next);
					} catch (NumberFormatException nfe) {
						throw new XmlInvalidException("Malformed value");
					}
				} else {
					throw new XmlInvalidException("Missing Value attribute");
				}
			} else if (e.getName().equals("MasterTable")) {
				return;
			} else {
				// Any unknown tag invalidates the whole master, so an older one is tried instead.
				throw new XmlInvalidException("Unknown tag or is missing required attributes");
			}
		}

		// create the bundles for the flash elements listed in the bundle table
		public void endDocument() throws XmlInvalidException {
			try {
				FlashElement[] elements = FlashStore.getCurrent().listElements();
				for (int i = 0; i < elements.length; i++) {
					FlashElement element = elements[i];
					// Bundles are rebuilt only for flash elements that still exist and appear in
					// the BundleList; a listed id with no element is dropped.
					BundleData bd = (BundleData) installedBundleElementIDs.get(element.getID());
					if (bd != null) {
						try {
							// Passing the parsed record skips native code extraction, since
							// createBundle copies native code only for new installs.
							Bundle bundle = bundleStore.createBundle(element, bd);
							bundleStore.installedBundles.addElement(bundle);
						} catch (Exception e) {
							// A bundle that fails to restore is logged and skipped, while the
							// others still load.
							System.err.println("Error restoring pre-installed bundle: " + e);
						}
					}
				}
			} catch (IOException ioe) {
				System.err.println("IO Error during framework init: " + ioe);
			}
		}
	}
}
