/*
 * An assembly file (*.a2): a zip whose assembly.properties gives its name, version and title.
 */
package inform.agent.mtd;

public class Assembly {
	private final String fileName;
	private final String name;
	private final String version;
	private final String title;

	public Assembly(String fileName, String name, String version, String title) {
		this.fileName = fileName;
		this.name = name;
		this.version = version;
		this.title = title;
	}

	public String getAssemblyFileName() {
		return fileName;
	}

	public String getAssemblyName() {
		return name;
	}

	public String getAssemblyVersion() {
		return version;
	}

	public String getTitle() {
		return title;
	}
}
