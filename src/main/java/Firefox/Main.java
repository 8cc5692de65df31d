/*
 * Entry point that hands control to the JavaFX profile restore.
 */
package Firefox;

public class Main {

	public static void main(String[] args) {
		BackupFf ff = new BackupFf();
		ff.run();
	}
}
