/*
 * Serves a request to export nodes: reads export settings and root ids from the tagged request
 * content, builds an ExportNodesTree under the client's security session, and runs
 * PexExportProcess over it. Each produced file goes to the client as its own chunk through
 * PexExportAction and sendExchangeChunk. The final result carries the replica id the process
 * returns.
 */
package inform.agent.exchange;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.collections.DoubleList;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.net.Client;

public class PexExportRequest extends Request {

    /**
     * Tags of the incoming request; the chunk and result tags below form a separate numbering for
     * outgoing messages.
     */
    private static final int TAG_EXPORT_SETTINGS = 1;
    private static final int TAG_EXPORT_NODES = 2;

    private static final int TAG_EXCHANGE_CHUNK_FILENAME = 1;   // 1: Unicode
    private static final int TAG_EXCHANGE_CHUNK_CONTENT = 2;    // 2: byte[]
    private static final int TAG_EXCHANGE_CHUNK_COMPRESSED = 3; // 3: without value
    private static final int TAG_EXCHANGE_REPLICAID = 4;        // Double

    /**
     * Passed to PexExportProcess so each file it produces is forwarded to the owning request's
     * sendExchangeChunk.
     */
    private static class PexExportAction implements ExportAction {

        private final PexExportRequest request;

        PexExportAction(PexExportRequest request) {
            this.request = request;
        }

        @Override
        public void execute(String name, byte[] data, int size, ExportNode node, boolean compressed) throws Exception {
            request.sendExchangeChunk(name, data, size, node, compressed);
        }
    }

    public PexExportRequest(RequestHeader rq) {
        super(rq, RequestDuration.NORMAL);
    }

    public void sendExchangeChunk(String fileName, byte[] fileContent, int size, ExportNode node, boolean compressed)
            throws Exception {

        // A chunk with null content or a null or empty name is skipped without sending anything.
        if (fileContent == null || fileName == null || fileName.isEmpty()) {
            return;
        }
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        TaggedWriter writer = new TaggedWriter(content);
        writer.putUnicode(TAG_EXCHANGE_CHUNK_FILENAME, fileName);
        // Only the first size bytes of fileContent are written, and the compressed tag carries no
        // value, so its presence alone marks compression.
        writer.putRaw(TAG_EXCHANGE_CHUNK_CONTENT, fileContent, size);
        if (compressed) {
            writer.putEmpty(TAG_EXCHANGE_CHUNK_COMPRESSED);
        }
        writer.flush();

        sendChunk(content.internalBuffer(), content.size());
    }

    @Override
    public void execute() throws Throwable {
        // Defaults are set before parsing so a settings tag in the request can override them.
        ExchangeSettings settings = new ExchangeSettings();
        settings.exportProcessChildNodes = true;
        settings.exportData = ExchangeSettings.DataExportType.etAll;
        DoubleList nodes = new DoubleList(4);

        TaggedReader in = createRequestContentReader();
        // The settings tag may come anywhere, and each nodes tag appends to the list; other tags
        // fall through the switch without action.
        while (in.getNextTag() != 0) {
            switch (in.getCurrentTag()) {
                case TAG_EXPORT_SETTINGS:
                    settings.parse(new TaggedReader(in.getRaw()));
                    break;
                case TAG_EXPORT_NODES:
                    byte[] data = in.getRaw();
                    // Ids arrive as packed 8-byte little-endian doubles, and a length that isn't a
                    // multiple of 8 rejects the request. Example: 24 bytes give three ids read at
                    // offsets 0, 8 and 16.
                    if (data.length % 8 != 0) {
                        throw new InformException("Invalid TAG_EXPORT_NODES size");
                    }
                    int numberOfDbls = data.length / 8;
                    for (int i = 0; i < numberOfDbls; ++i) {
                        nodes.add(LittleEndian.getDouble(data, i * 8));
                    }
                    break;
            }
        }

        final Client client = client();
        ExportNodesTree tree = new ExportNodesTree(settings, client().security());
        // A missing or inaccessible root makes this throw, so no chunk or result is sent; with no
        // nodes tag the root list is empty.
        tree.findNodesForExport(nodes.toArray());

        PexExportProcess process = new PexExportProcess(client, ssContext, settings, tree, false);
        PexExportAction action = new PexExportAction(this);
        // Chunks go out through action while the process runs; the replica id it returns is then
        // sent as the final result.
        double replicaId = process.doExecute(action);

        ByteArrayOutputStream content = new ByteArrayOutputStream();
        TaggedWriter writer = new TaggedWriter(content);
        writer.putDouble(TAG_EXCHANGE_REPLICAID, replicaId);
        writer.flush();
        sendResult(content.internalBuffer(), content.size());
    }
}
