/*
 * Callback that receives each exported entry's name, bytes, length, node, and whether it is a
 * content entry.
 */
package inform.agent.exchange;

public interface ExportAction
{
	public void execute(String entryName, byte[] entryData, int length, ExportNode node, boolean isContentEntry) throws Exception;
	
}
