/*
 * Tests BackupFf against the real APPDATA Firefox folder: restoring a profile from a zip, keeping
 * the old profile when the Firefox.Main file dialog is cancelled, and extracting nothing from a
 * zip whose entry climbs out of its destination. Test zips are written in the working directory.
 */
package Firefox;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;
import javafx.stage.Stage;

import org.junit.Test;

public class BackupFfTest {
	
	private String appdata = System.getenv("APPDATA");
	
	/**
	 * Each entry stores its own name as its bytes, so every extracted file is non-empty.
	 */
	private void zip(String name, String... entries) throws Exception {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(name));
		for (String entry : entries) {
			out.putNextEntry(new ZipEntry(entry));
			out.write(entry.getBytes());
		}
		out.close();
	}
	
	/**
	 * An empty marker file whose later absence shows that the old Firefox folder contents were
	 * replaced.
	 */
	private File oldProfileFile() throws Exception {
		File old = new File(appdata + "\\Mozilla\\Firefox", "old.txt");
		old.getParentFile().mkdirs();
		old.createNewFile();
		return old;
	}
	
	@Test
	public void restoresBackupOverOldProfile() throws Exception {
		zip("FirefoxBckp.zip", "h459cs1d.Root/prefs.js", "h459cs1d.Root/times.json");
		File old = oldProfileFile();
		FutureTask<Void> task = new FutureTask<>(() -> {
			new BackupFf().start(new Stage());
			return null;
		});
		Platform.startup(task);
		// Blocks until start has run on the JavaFX thread and rethrows any failure it raised.
		task.get();
		assertFalse(old.exists());
		String ini = new String(Files.readAllBytes(Paths.get(appdata + "\\Mozilla\\Firefox\\profiles.ini")));
		// The backup's top folder must become the profile path, written with a backslash and a
		// newline ending.
		assertTrue(ini.contains("Path=Profiles\\h459cs1d.Root\n"));
		String profiles = appdata + "\\Mozilla\\Firefox\\Profiles\\";
		assertTrue(new File(profiles, "h459cs1d.Root/prefs.js").exists());
		assertTrue(new File(profiles, "h459cs1d.Root/times.json").exists());
	}
	
	@Test
	public void keepsOldProfileWhenDialogIsCancelled() throws Exception {
		File old = oldProfileFile();
		new File("FirefoxBckp.zip").delete();
		Process main = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "Firefox.Main").inheritIO().start();
		// Presses Escape in the chooser window about once a second, at most 60 times, until Main
		// exits.
		for (int i = 0; i < 60 && main.isAlive(); i++) {
			new ProcessBuilder("xdotool", "search", "--name", "To choose a backup zip file", "windowfocus", "--sync", "key", "Escape").start().waitFor();
			main.waitFor(1, TimeUnit.SECONDS);
		}
		main.destroy();
		assertEquals(0, main.waitFor());
		assertTrue(old.exists());
	}
	
	@Test
	public void refusesEntryOutsideDestination() throws Exception {
		zip("slip.zip", "inside.txt", "../something");
		File dst = Files.createTempDirectory(Paths.get(""), "dst").toFile();
		new BackupFf().unzip(dst.toString(), "slip.zip");
		// Not even inside.txt may appear.
		assertEquals(0, dst.list().length);
		assertFalse(new File("something").exists());
	}
}
