/*
 * Holds the display settings of one diagram axis, filled from a tagged stream by loadTitleTags and
 * read back through plain getters and written back by writeTitleTags.
 */
package inform.agent.schemes;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DiagramAxis {
   
	public static final byte TAG_AXIS_FONT          = 1;
	public static final byte TAG_AXIS_PLACE   		= 2;
	public static final byte TAG_AXIS_GRID_VISIBLE	= 3;
	public static final byte TAG_AXIS_VISIBLE		= 4;
	public static final byte TAG_AXIS_ZERO_AXIS_VISIBLE	= 5;
	public static final byte TAG_AXIS_FIXED_ZERO_CORD	= 6;
	
    // Размещение оси
    int place;
    
    // видимость оси
    boolean visible = true;
    
    //видимость оси нулевого значения
    boolean zeroAxisVis;
    
    boolean fixedCoord;
    
    //видимость сетки
    boolean gridVis;
    
    /**
     * Reads tag/value pairs until the reader has no more entries, and stores each known tag into
     * its field. Unknown tags hit the default branch and are ignored, and TAG_AXIS_FONT has no
     * case. Any setting absent from the stream keeps its current value, so a fresh axis stays
     * visible with place 0 and every other flag false.
     */
    public void loadTitleTags(TaggedReader reader) throws IOException{
		while(reader.next()) {
			switch (reader.getCurrentTag()) {
			case TAG_AXIS_PLACE:
				place = reader.getInt();
				break;
			case TAG_AXIS_GRID_VISIBLE:
				gridVis = reader.getBoolean();
				break;
			case TAG_AXIS_VISIBLE:
				visible = reader.getBoolean();
				break;
			case TAG_AXIS_ZERO_AXIS_VISIBLE:
				zeroAxisVis = reader.getBoolean();
				break;
			case TAG_AXIS_FIXED_ZERO_CORD:
				fixedCoord = reader.getBoolean();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Writes the settings that loadTitleTags reads.
	 */
	public void writeTitleTags(TaggedWriter writer) throws IOException {
		writer.putInt32(TAG_AXIS_PLACE, place);
		writer.putBool(TAG_AXIS_GRID_VISIBLE, gridVis);
		writer.putBool(TAG_AXIS_VISIBLE, visible);
		writer.putBool(TAG_AXIS_ZERO_AXIS_VISIBLE, zeroAxisVis);
		writer.putBool(TAG_AXIS_FIXED_ZERO_CORD, fixedCoord);
	}

	public int getPlace() {
		return place;
	}

	public boolean isVisible() {
		return visible;
	}

	public boolean isZeroAxisVis() {
		return zeroAxisVis;
	}

	public boolean isFixedCoord() {
		return fixedCoord;
	}

	public boolean isGridVis() {
		return gridVis;
	}
}
