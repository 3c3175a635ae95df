/*
 * What a node download writes: by default its attributes and no table data. In the parameter
 * stream an empty tag 1 asks for the data and an empty tag 9 leaves the attributes out.
 */
package inform.agent.replication;

import inform.adt.taggedio.TaggedReader;

import java.io.IOException;

public class DownloadParams {
	public static final int TAG_PROCESS_DATA = 1;
	public static final int TAG_SKIP_ATTRIBUTES = 9;

	private boolean processAttributes = true;
	private int processData;

	public void parse(TaggedReader in) throws IOException {
		while (in.next()) {
			switch (in.getCurrentTag()) {
				case TAG_PROCESS_DATA:
					processData = 1;
					break;
				case TAG_SKIP_ATTRIBUTES:
					processAttributes = false;
					break;
			}
		}
	}

	public boolean isProcessAttributes() {
		return processAttributes;
	}

	/** Non-zero when the table data is to be written. */
	public int getProcessData() {
		return processData;
	}
}
