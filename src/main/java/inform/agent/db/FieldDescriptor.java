/*
 * A table column: its name, data type and, for a BLOB, what its bytes hold.
 */
package inform.agent.db;

import inform.agent.db.types.DataType;

public class FieldDescriptor {

	public enum BlobRawType {
		/** Not a BLOB. */
		NONE,
		BINARY,
		TEXT
	}

	private final String name;
	private final DataType dataType;
	private final BlobRawType blobRawType;

	public FieldDescriptor(String name, DataType dataType, BlobRawType blobRawType) {
		this.name = name;
		this.dataType = dataType;
		this.blobRawType = blobRawType;
	}

	public String getName() {
		return name;
	}

	public DataType getDataType() {
		return dataType;
	}

	public BlobRawType getBlobRawType() {
		return blobRawType;
	}
}
