package host;

import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.notestore.SyncChunk;
import com.evernote.edam.notestore.SyncChunkFilter;
import com.evernote.edam.notestore.SyncState;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.User;
import com.evernote.thrift.TBase;
import com.evernote.thrift.TException;
import com.evernote.thrift.protocol.TBinaryProtocol;
import com.evernote.thrift.protocol.TField;
import com.evernote.thrift.protocol.TMessage;
import com.evernote.thrift.protocol.TMessageType;
import com.evernote.thrift.protocol.TProtocol;
import com.evernote.thrift.protocol.TProtocolUtil;
import com.evernote.thrift.protocol.TStruct;
import com.evernote.thrift.protocol.TType;
import com.evernote.thrift.transport.TTransport;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Evernote service that the Evernote sync talks to, as a small HTTPS server on
 * loopback's HTTPS port 443 (Loopback.https): the user store (/edam/user: getUser) and one note store
 * (/shard/s1/notestore: getSyncState, getFilteredSyncChunk, createNote, updateNote, deleteNote) in
 * Thrift binary over HTTP, encoded by evernote-api's own types. It keeps the notes a test stores in
 * it, each change under the next update sequence number; a call without the current token gets
 * EDAMUserException AUTH_EXPIRED. The SDK's stored authentication result (its note-store URL, whose
 * host the SDK also takes for the user store) points the app at it.
 */
public class EvernoteServer {
    private final HttpsServer server;
    public String token = "";
    public final User user = new User();
    /** Notes by guid, as the service keeps them. */
    public final Map<String, Note> notes = new LinkedHashMap<>();
    public int updateCount;
    public long fullSyncBefore = 1;

    public EvernoteServer() throws IOException {
        // The SDK reaches the user store at https://{the note store's host}/edam/user, on HTTPS's own port.
        server = Loopback.https(443, this::answer);
        user.setId(77);
        user.setUsername("pat");
        user.setShardId("s1");
    }

    public String noteStoreUrl() {
        return "https://127.0.0.1/shard/s1/notestore";
    }

    public void stop() {
        server.stop(0);
    }

    /** Stores a new or changed note under the next update sequence number. */
    public synchronized Note put(Note note) {
        if (!note.isSetGuid())
            note.setGuid(UUID.randomUUID().toString());
        note.setUpdateSequenceNum(++updateCount);
        note.setUpdated(System.currentTimeMillis());
        notes.put(note.getGuid(), note);
        return note;
    }

    private static TProtocol protocol(final InputStream in, final ByteArrayOutputStream out) {
        return new TBinaryProtocol(new TTransport() {
            public boolean isOpen() { return true; }
            public void open() { }
            public void close() { }
            public int read(byte[] buf, int off, int len) throws com.evernote.thrift.transport.TTransportException {
                try {
                    int n = in.read(buf, off, len);
                    if (n < 0) throw new com.evernote.thrift.transport.TTransportException("end of request");
                    return n;
                } catch (IOException e) {
                    throw new com.evernote.thrift.transport.TTransportException(e);
                }
            }
            public void write(byte[] buf, int off, int len) {
                out.write(buf, off, len);
            }
        });
    }

    private synchronized void answer(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        TProtocol in = protocol(exchange.getRequestBody(), null), out = protocol(null, reply);
        try {
            TMessage call = in.readMessageBegin();
            String callerToken = null, guid = null;
            int afterUsn = 0, maxEntries = 0;
            SyncChunkFilter filter = new SyncChunkFilter();
            Note note = null;
            in.readStructBegin();
            for (TField field = in.readFieldBegin(); field.type != TType.STOP; field = in.readFieldBegin()) {
                if (field.id == 1 && field.type == TType.STRING) callerToken = in.readString();
                else if (field.id == 2 && field.type == TType.I32) afterUsn = in.readI32();
                else if (field.id == 2 && field.type == TType.STRING) guid = in.readString();
                else if (field.id == 2 && field.type == TType.STRUCT) (note = new Note()).read(in);
                else if (field.id == 3 && field.type == TType.I32) maxEntries = in.readI32();
                else if (field.id == 4 && field.type == TType.STRUCT) filter.read(in);
                else TProtocolUtil.skip(in, field.type);
                in.readFieldEnd();
            }
            in.readStructEnd();
            in.readMessageEnd();

            out.writeMessageBegin(new TMessage(call.name, TMessageType.REPLY, call.seqid));
            out.writeStructBegin(new TStruct(call.name + "_result"));
            if (!token.equals(callerToken)) {
                EDAMUserException expired = new EDAMUserException(EDAMErrorCode.AUTH_EXPIRED);
                expired.setParameter("authenticationToken");
                field(out, 1, TType.STRUCT, expired);
            } else if ((call.name.equals("updateNote") || call.name.equals("deleteNote"))
                    && !notes.containsKey(note != null ? note.getGuid() : guid)) {
                EDAMNotFoundException missing = new EDAMNotFoundException();
                missing.setIdentifier("Note.guid");
                missing.setKey(note != null ? note.getGuid() : guid);
                field(out, 3, TType.STRUCT, missing);
            } else {
                // Only these calls are served; any other raises TException, which becomes an
                // IOException, so the client gets no Thrift reply, whereas the Evernote service
                // answers every NoteStore and UserStore call.
                switch (call.name) {
                    case "getUser":
                        field(out, 0, TType.STRUCT, user);
                        break;
                    case "getSyncState":
                        field(out, 0, TType.STRUCT, new SyncState(System.currentTimeMillis(), fullSyncBefore, updateCount));
                        break;
                    // The chunk holds only notes, never notebooks, tags, searches, resources or
                    // expunged guids, even when the filter asks for them, unlike the Evernote
                    // service.
                    case "getFilteredSyncChunk":
                        field(out, 0, TType.STRUCT, chunk(afterUsn, maxEntries, filter));
                        break;
                    // The title and ENML content go unchecked here, while the Evernote service
                    // rejects a missing or malformed one with EDAMUserException.
                    case "createNote":
                        note.unsetGuid();
                        note.setCreated(System.currentTimeMillis());
                        note.setActive(true);
                        field(out, 0, TType.STRUCT, withoutContent(put(note)));
                        break;
                    // Only the title, attributes and content are taken from the sent note; its
                    // notebook, tags and other fields are dropped, whereas the Evernote service
                    // applies them as well.
                    case "updateNote": {
                        Note stored = notes.get(note.getGuid());
                        stored.setTitle(note.getTitle());
                        stored.setAttributes(note.getAttributes());
                        if (note.isSetContent()) stored.setContent(note.getContent());
                        field(out, 0, TType.STRUCT, withoutContent(put(stored)));
                        break;
                    }
                    case "deleteNote": {
                        Note stored = notes.get(guid);
                        stored.setActive(false);
                        stored.setDeleted(System.currentTimeMillis());
                        out.writeFieldBegin(new TField("success", TType.I32, (short) 0));
                        out.writeI32(put(stored).getUpdateSequenceNum());
                        out.writeFieldEnd();
                        break;
                    }
                    default:
                        throw new TException("not served: " + call.name);
                }
            }
            out.writeFieldStop();
            out.writeStructEnd();
            out.writeMessageEnd();
        } catch (TException e) {
            throw new IOException(e);
        }
        Loopback.send(exchange, 200, "application/x-thrift", reply.toByteArray());
    }

    private static void field(TProtocol out, int id, byte type, TBase<?> value) throws TException {
        out.writeFieldBegin(new TField(id == 0 ? "success" : "exception", type, (short) id));
        value.write(out);
        out.writeFieldEnd();
    }

    private static Note withoutContent(Note note) {
        Note copy = new Note(note);
        copy.unsetContent();
        return copy;
    }

    /** The notes changed after afterUsn, oldest first, with what the filter asks for. */
    private SyncChunk chunk(int afterUsn, int maxEntries, SyncChunkFilter filter) {
        SyncChunk chunk = new SyncChunk(System.currentTimeMillis(), updateCount);
        notes.values().stream().filter(n -> n.getUpdateSequenceNum() > afterUsn)
                .sorted((a, b) -> a.getUpdateSequenceNum() - b.getUpdateSequenceNum()).limit(maxEntries).forEach(n -> {
                    chunk.setChunkHighUSN(n.getUpdateSequenceNum());
                    if (!filter.isIncludeNotes()) return;
                    Note copy = withoutContent(n);
                    if (!filter.isIncludeNoteAttributes()) copy.unsetAttributes();
                    chunk.addToNotes(copy);
                });
        return chunk;
    }
}
