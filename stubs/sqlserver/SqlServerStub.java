/*
 * Stand-in for SQL Server, for machines where none runs: a small TDS 7.1 server on loopback that
 * answers what the jTDS 1.3.1 driver sends for Post's calls (login, SQL batches, and the RPCs
 * sp_prepare, sp_execute, sp_executesql and sp_unprepare) and hands every statement to one shared
 * in-memory H2 database in MSSQLServer mode, which does the SQL work. It reads no password, and
 * takes only the parameter types jTDS sends for int and string values.
 *
 * Start: SqlServerStub <port> <database> [sql file ...]; the files run at start, in order.
 */
package sqlserver;

import org.h2.tools.RunScript;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqlServerStub {
    private static final int PACKET_SIZE = 4096;
    private static final int DONE = 0xFD, DONEPROC = 0xFE, DONEINPROC = 0xFF;
    private static final int DONE_MORE = 0x01, DONE_ERROR = 0x02, DONE_COUNT = 0x10;
    private static final int INTN = 0x26, BITN = 0x68, FLTN = 0x6D, NVARCHAR = 0xE7, NTEXT = 0x63;
    /** Latin1_General_CI_AS: LCID 0x0409, code page 1252. */
    private static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x00};
    /** The ids that a TDS 8 client sends in place of these procedure names. */
    private static final Map<Integer, String> PROCEDURES = Map.of(
            10, "sp_executesql", 11, "sp_prepare", 12, "sp_execute", 15, "sp_unprepare");

    private final String database;
    private final String url;
    private final ServerSocket serverSocket;

    public SqlServerStub(int port, String database, String... sqlFiles) throws IOException, SQLException {
        this.database = database;
        this.url = "jdbc:h2:mem:" + database + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1";
        try (Connection connection = DriverManager.getConnection(url); Statement st = connection.createStatement()) {
            st.execute("CREATE SCHEMA IF NOT EXISTS dbo");
            for (String file : sqlFiles) {
                try (Reader reader = Files.newBufferedReader(Path.of(file))) {
                    RunScript.execute(connection, reader);
                }
            }
        }
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(this::accept, "sqlserver-stub").start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public static void main(String[] args) throws Exception {
        SqlServerStub stub = new SqlServerStub(Integer.parseInt(args[0]), args[1], Arrays.copyOfRange(args, 2, args.length));
        System.out.println("SQL Server stand-in for database " + args[1] + " on 127.0.0.1:" + stub.getPort());
    }

    private void accept() {
        while (true) {
            try {
                Socket socket = serverSocket.accept();
                new Thread(() -> serve(socket), "sqlserver-stub-session").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One client connection, on its own thread with its own H2 session. */
    private void serve(Socket socket) {
        Map<Integer, Prepared> prepared = new HashMap<>();
        try (socket; Connection h2 = DriverManager.getConnection(url)) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                int type = in.read();
                if (type < 0) {
                    return;
                }
                ByteBuffer message = ByteBuffer.wrap(readMessage(in)).order(ByteOrder.LITTLE_ENDIAN);
                Tokens reply = new Tokens();
                switch (type) {
                    // PRELOGIN: a VERSION and an ENCRYPTION option, the latter 2: not supported.
                    case 0x12 -> reply.write(0, 0, 11, 0, 6, 1, 0, 17, 0, 1, 0xFF, 8, 0, 0, 0, 0, 0, 2);
                    case 0x10 -> { // LOGIN7
                        if (!login(message, reply)) {
                            reply.send(out);
                            return;
                        }
                    }
                    case 0x01 -> batch(h2, text(message, message.remaining()), reply); // SQL batch
                    case 0x03 -> rpc(h2, message, prepared, reply); // remote procedure call
                    // Any other message type ends the session, including attention (type 6), which
                    // SQL Server answers by cancelling the running request.
                    default -> {
                        return;
                    }
                }
                reply.send(out);
            }
        } catch (IOException | SQLException e) {
            // The client went away: its session ends with it.
        }
    }

    /** The data of one message, whose first packet's type byte is already read. */
    private static byte[] readMessage(DataInputStream in) throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        while (true) {
            int status = in.readUnsignedByte();
            int length = in.readUnsignedShort();
            in.readInt(); // spid, packet id, window
            byte[] data = new byte[length - 8];
            in.readFully(data);
            message.write(data);
            if ((status & 0x01) != 0) {
                return message.toByteArray();
            }
            in.readUnsignedByte(); // the next packet's type
        }
    }

    private boolean login(ByteBuffer login, Tokens reply) {
        String requested = text(login.position(login.getShort(68)), login.getShort(70) * 2);
        if (!requested.isEmpty() && !requested.equalsIgnoreCase(database)) {
            reply.error(4060, 11, "Cannot open database \"" + requested + "\" requested by the login. The login failed.");
            reply.done(DONE, DONE_ERROR, 0);
            return false;
        }
        reply.envChange(1, database, "master");
        reply.write(0xE3, 8, 0, 7, 5).write(COLLATION).write(0);
        reply.envChange(4, String.valueOf(PACKET_SIZE), String.valueOf(PACKET_SIZE));
        String product = "SqlServerStub";
        reply.write(0xAD).shortLE(10 + product.length() * 2).write(1, 0x71, 0, 0, 1).bText(product).write(8, 0, 0, 0);
        reply.done(DONE, 0, 0);
        return true;
    }

    /** Runs a batch; SET lines are session options with no effect here. */
    private void batch(Connection h2, String sql, Tokens reply) {
        StringBuilder statement = new StringBuilder();
        for (String line : sql.replaceAll("(?i)@@MAX_PRECISION", "38").split("\r?\n")) {
            if (line.trim().regionMatches(true, 0, "SET ", 0, 4)) {
                runBatchStatement(h2, statement.toString(), reply);
                statement.setLength(0);
            } else {
                statement.append(line).append('\n');
            }
        }
        runBatchStatement(h2, statement.toString(), reply);
        if (reply.lastDone < 0) {
            reply.done(DONE, 0, 0);
        }
    }

    private void runBatchStatement(Connection h2, String sql, Tokens reply) {
        if (sql.isBlank()) {
            return;
        }
        try (Statement st = h2.createStatement()) {
            run(sql.trim(), st.execute(sql), st, List.of(), DONE, reply);
        } catch (SQLException e) {
            fail(sql.trim(), e, DONE, reply);
        }
    }

    private void rpc(Connection h2, ByteBuffer call, Map<Integer, Prepared> prepared, Tokens reply) {
        int nameLength = call.getShort() & 0xFFFF;
        String procedure = nameLength == 0xFFFF ? PROCEDURES.get((int) call.getShort()) : text(call, nameLength * 2);
        call.getShort(); // option flags
        List<Object> params = new ArrayList<>();
        try {
            while (call.hasRemaining()) {
                int skip = (call.get() & 0xFF) * 2 + 1; // name and status
                call.position(call.position() + skip);
                params.add(value(call));
            }
            switch (String.valueOf(procedure)) {
                case "sp_prepare" -> {
                    int handle = prepared.isEmpty() ? 1 : Collections.max(prepared.keySet()) + 1;
                    prepared.put(handle, new Prepared(h2, (String) params.get(2)));
                    reply.write(0x79).intLE(0);
                    reply.write(0xAC).shortLE(13).write(0, 1, 0, 0, 0, 0, INTN, 4, 4).intLE(handle);
                }
                case "sp_execute" -> prepared.get((Integer) params.get(0)).execute(params.subList(1, params.size()), reply);
                case "sp_executesql" -> {
                    Prepared statement = new Prepared(h2, (String) params.get(0));
                    statement.execute(params.subList(2, params.size()), reply);
                    statement.statement.close();
                }
                case "sp_unprepare" -> prepared.remove((Integer) params.get(0)).statement.close();
                default -> throw new SQLException("Could not find stored procedure '" + procedure + "'.", "42000", 2812);
            }
            reply.done(DONEPROC, 0, 0);
        } catch (SQLException e) {
            fail(procedure, e, DONEPROC, reply);
        }
    }

    /** Reads one RPC parameter value: int, nvarchar or ntext, the types jTDS sends here. */
    private static Object value(ByteBuffer in) throws SQLException {
        int type = in.get() & 0xFF;
        switch (type) {
            case INTN -> {
                in.get();
                int length = in.get();
                return length == 0 ? null : length == 4 ? (Object) in.getInt() : (Object) in.getLong();
            }
            case NVARCHAR -> {
                in.position(in.position() + 2 + COLLATION.length);
                int length = in.getShort() & 0xFFFF;
                return length == 0xFFFF ? null : text(in, length);
            }
            case NTEXT -> {
                in.position(in.position() + 4 + COLLATION.length);
                return text(in, in.getInt());
            }
            default -> throw new SQLException("Unsupported parameter type 0x" + Integer.toHexString(type), "HY004");
        }
    }

    private static String text(ByteBuffer in, int bytes) {
        byte[] data = new byte[bytes];
        in.get(data);
        return new String(data, StandardCharsets.UTF_16LE);
    }

    /** Prints the statement and answers with its result set or update count. */
    private static void run(String sql, boolean query, Statement st, List<Object> values, int doneToken, Tokens reply) throws SQLException {
        int count = query ? reply.resultSet(st.getResultSet()) : st.getUpdateCount();
        System.out.println(sql + (values.isEmpty() ? "" : "  " + values) + "  -> " + count + " row(s)");
        reply.done(doneToken, DONE_COUNT, count);
    }

    private static void fail(String sql, SQLException e, int doneToken, Tokens reply) {
        System.out.println(sql + "  -> error: " + e.getMessage());
        // The number sent is H2's error code, not the error number SQL Server would give for the
        // same failure, and every failure goes out at severity 16.
        reply.error(e.getErrorCode(), 16, e.getMessage());
        reply.done(doneToken, DONE_ERROR, 0);
    }

    /** A statement prepared in H2, with @P0, @P1, ... turned into ? marks. */
    private static class Prepared {
        final String sql;
        final List<Integer> order = new ArrayList<>();
        final PreparedStatement statement;

        Prepared(Connection h2, String sql) throws SQLException {
            this.sql = sql;
            StringBuilder marked = new StringBuilder();
            boolean quoted = false;
            for (int i = 0; i < sql.length(); i++) {
                char c = sql.charAt(i);
                quoted ^= c == '\'';
                int end = i + 2;
                if (!quoted && sql.startsWith("@P", i)) {
                    while (end < sql.length() && Character.isDigit(sql.charAt(end))) {
                        end++;
                    }
                }
                if (end > i + 2) {
                    order.add(Integer.parseInt(sql.substring(i + 2, end)));
                    marked.append('?');
                    i = end - 1;
                } else {
                    marked.append(c);
                }
            }
            statement = h2.prepareStatement(marked.toString());
        }

        void execute(List<Object> values, Tokens reply) throws SQLException {
            for (int i = 0; i < order.size(); i++) {
                statement.setObject(i + 1, values.get(order.get(i)));
            }
            run(sql, statement.execute(), statement, values, DONEINPROC, reply);
            reply.write(0x79).intLE(0);
        }
    }

    /** A reply's token stream, sent as TDS packets of at most PACKET_SIZE bytes. */
    private static class Tokens {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private int lastDone = -1;

        Tokens write(int... values) {
            for (int v : values) {
                bytes.write(v);
            }
            return this;
        }

        Tokens write(byte[] data) {
            bytes.writeBytes(data);
            return this;
        }

        Tokens shortLE(int v) {
            return write(v, v >> 8);
        }

        Tokens intLE(int v) {
            return shortLE(v).shortLE(v >> 16);
        }

        Tokens longLE(long v) {
            return intLE((int) v).intLE((int) (v >> 32));
        }

        Tokens text(String s) {
            return write(s.getBytes(StandardCharsets.UTF_16LE));
        }

        Tokens bText(String s) {
            return write(s.length()).text(s);
        }

        void envChange(int type, String value, String old) {
            write(0xE3).shortLE(3 + 2 * (value.length() + old.length())).write(type).bText(value).bText(old);
        }

        /** Every DONE goes out with DONE_MORE, which send() clears on the last one. */
        void done(int token, int status, int count) {
            lastDone = bytes.size() + 1;
            write(token).shortLE(status | DONE_MORE).shortLE(0).intLE(count);
        }

        void error(int number, int severity, String message) {
            String server = "SqlServerStub";
            write(0xAA).shortLE(12 + 2 * (message.length() + server.length())).intLE(number).write(1, severity);
            shortLE(message.length()).text(message).bText(server).write(0).shortLE(1);
        }

        /** COLMETADATA and one ROW token a row; returns the row count. */
        int resultSet(ResultSet rs) throws SQLException {
            ResultSetMetaData meta = rs.getMetaData();
            int[] types = new int[meta.getColumnCount()];
            write(0x81).shortLE(types.length);
            for (int c = 0; c < types.length; c++) {
                write(0, 0, 1, 0); // user type, flags: nullable
                switch (meta.getColumnType(c + 1)) {
                    case Types.TINYINT, Types.SMALLINT, Types.INTEGER -> write(types[c] = INTN, 4);
                    case Types.BIGINT -> write(types[c] = INTN, 8);
                    case Types.BOOLEAN, Types.BIT -> write(types[c] = BITN, 1);
                    case Types.REAL, Types.FLOAT, Types.DOUBLE -> write(types[c] = FLTN, 8);
                    // Dates, decimals and every other type go out as nvarchar text here, where SQL
                    // Server sends them in their own TDS types.
                    default -> write(types[c] = NVARCHAR).shortLE(8000).write(COLLATION);
                }
                bText(meta.getColumnLabel(c + 1));
            }
            int rows = 0;
            for (; rs.next(); rows++) {
                write(0xD1);
                for (int c = 0; c < types.length; c++) {
                    column(rs, c + 1, types[c], meta.getColumnType(c + 1) == Types.BIGINT);
                }
            }
            return rows;
        }

        private void column(ResultSet rs, int c, int type, boolean wide) throws SQLException {
            if (rs.getObject(c) == null) {
                if (type == NVARCHAR) {
                    shortLE(0xFFFF);
                } else {
                    write(0);
                }
            } else if (type == INTN && wide) {
                write(8).longLE(rs.getLong(c));
            } else if (type == INTN) {
                write(4).intLE(rs.getInt(c));
            } else if (type == BITN) {
                write(1, rs.getBoolean(c) ? 1 : 0);
            } else if (type == FLTN) {
                write(8).longLE(Double.doubleToLongBits(rs.getDouble(c)));
            } else {
                String v = rs.getString(c);
                shortLE(v.length() * 2).text(v);
            }
        }

        void send(OutputStream out) throws IOException {
            byte[] data = bytes.toByteArray();
            if (lastDone >= 0) {
                data[lastDone] &= ~DONE_MORE;
            }
            int start = 0;
            int packet = 1;
            do {
                int length = Math.min(PACKET_SIZE - 8, data.length - start);
                int status = start + length == data.length ? 1 : 0;
                out.write(new byte[] {4, (byte) status, (byte) ((length + 8) >> 8), (byte) (length + 8), 0, 0, (byte) packet++, 0});
                out.write(data, start, length);
                start += length;
            } while (start < data.length);
            out.flush();
        }
    }
}
