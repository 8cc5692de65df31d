/*
 * Restores a Firefox profile from a zip archive under the Windows APPDATA folder. The JavaFX start
 * callback uses the default archive in the working directory if it exists, and otherwise asks the
 * user for one. It then deletes the Mozilla Firefox folder, writes a profiles.ini naming one
 * relative profile folder, and extracts the archive into Profiles.
 */
package Firefox;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.io.FileUtils;

public class BackupFf extends Application{
	
	/**
	 * A relative name, resolved against the working directory; start replaces it with the chosen
	 * file's path when this file is absent.
	 */
	private String src = "FirefoxBckp.zip";
	
	public void run() {
		// Application.launch builds its own instance of the calling Application class, so start
		// runs on a new object, and this call blocks until the platform exits.
		launch();
	}
	
	public void start(Stage primaryStage) throws Exception {
	    if(!backupEsists()) {
	    	final FileChooser.ExtensionFilter extFilter =
		            new FileChooser.ExtensionFilter("ZIP files (*.zip)", "*.zip");
		        FileChooser fileChooser = new FileChooser();
		        fileChooser.setTitle("To choose a backup zip file");
		        fileChooser.getExtensionFilters().add(extFilter);
		        File chosen = fileChooser.showOpenDialog(primaryStage);
		        // A cancelled dialog returns null; exiting here leaves the existing Firefox data
		        // untouched.
		        if (chosen == null) {
		        	primaryStage.close();
		        	Platform.exit();
		        	return;
		        }
		        src = chosen.toString();
	    }
	    // Old data is deleted before extraction, so a failed unzip leaves only the empty profile
	    // set.
	    provideProfile();
        String dst = System.getenv("APPDATA") + "\\Mozilla\\Firefox\\Profiles\\";
        System.out.println(dst);
        System.out.println(src);
        unzip(dst, src);
        primaryStage.close();
        Platform.exit();
	}
	
	// Replaces the existing Firefox data with an empty profile set pointing at the restored profile
	public void provideProfile() {
		String appdata = System.getenv("APPDATA");
		try {
			FileUtils.deleteDirectory(new File(appdata+"\\Mozilla\\Firefox"));
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		Path profiles = Paths.get(appdata+"\\Mozilla\\Firefox\\Profiles\\");
		try {
			Files.createDirectories(profiles);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		System.out.println(appdata+"\\Mozilla\\Firefox\\Profiles\\");
		String fileContent = "[General]\nStartWithLastProfile=1\n\n[Profile0]\nName=Root\nIsRelative=1\n" + 
				"Path=Profiles\\h459cs1d.Root\nDefault=1\n\n";
		BufferedWriter profileFile;
		try {
			profileFile = new BufferedWriter(new FileWriter(appdata+"\\Mozilla\\Firefox\\profiles.ini"));
			profileFile.write(fileContent);
			profileFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void unzip (String destination, String source) {
		ZipFile zipFile;
		try {
			zipFile = new ZipFile(source);
			// Canonical paths resolve "..", so an entry such as ../x lands above base and fails
			// the startsWith test.
			File base = new File(destination).getCanonicalFile();
			for (Object entry : zipFile.getFileHeaders()) {
				FileHeader header = (FileHeader) entry;
				File target = new File(base, header.getFileName()).getCanonicalFile();
				if (!target.toPath().startsWith(base.toPath())) {
					throw new ZipException("Entry outside destination folder: " + header.getFileName());
				}
			}
			// Every header is checked before extraction starts, so one bad entry stops the whole
			// archive.
			zipFile.extractAll(destination);
		} catch (ZipException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public boolean backupEsists() {
		return new File(src).exists();
	}
}
