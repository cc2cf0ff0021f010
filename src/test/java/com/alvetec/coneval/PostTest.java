/*
 * Runs the whole write path against the SQL Server stub. It scores encuesta-ejemplo.json, passes
 * the survey and a connection JSON to Main, and reads dbo.Aplicaciones and dbo.AplicacionCarencias
 * straight from the in-memory H2 database the stub serves. A first post with encryption asked for
 * must write nothing. Three posts follow: onto empty result rows, over rows already written, and
 * after deleting all rows but one member's. Each check waits in esperar for the Aplicaciones row
 * before comparing.
 */
package com.alvetec.coneval;

import com.google.gson.Gson;
import org.junit.jupiter.api.Test;
import sqlserver.SqlServerStub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class PostTest {
    private static final String CARENCIAS = "SELECT Id, BeneficiarioId, Edad, NivelPobreza, Ingreso FROM dbo.AplicacionCarencias"
            + " WHERE AplicacionId = 'A-001' ORDER BY NumIntegrante";
    private static final String APLICACION = "SELECT NivelPobreza, GradoAlimentaria, Ingreso FROM dbo.Aplicaciones WHERE Id = 'A-001'";

    @Test
    void postsTheExampleSurveyThenRewritesItsRows() throws Exception {
        // Port 0 lets the system choose a free port, which getPort then reports for the connection
        // JSON.
        SqlServerStub stub = new SqlServerStub(0, "Encuestas", "src/main/resources/schema.sql", "stubs/datos-ejemplo.sql");
        String encuesta = Files.readString(Path.of("encuesta-ejemplo.json"));
        String conexion = "{'server':'localhost','port':'" + stub.getPort()
                + "','database':'Encuestas','user':'sa','password':'secreto','encrypt':'false'}";
        Familia familia = new Coneval().calcular(encuesta);
        List<String> esperado = List.of(familia.nivelPobreza + "|" + familia.gradoAlimnetaria + "|" + familia.ingresoFamiliar);

        // The stub's database lives in this same JVM, so this URL opens it directly;
        // DB_CLOSE_DELAY=-1 keeps it alive between connections.
        try (Connection db = DriverManager.getConnection("jdbc:h2:mem:Encuestas;MODE=MSSQLServer;DB_CLOSE_DELAY=-1");
             Statement st = db.createStatement()) {
            // Encryption asked for and not offered by the stand-in: no login, nothing written.
            new Post("A-001", familia, new Gson().fromJson(conexion.replace("false", "true"), Conexion.class)).run();
            assertEquals(List.of("null|null|null"), filas(st, APLICACION));
            assertTrue(filas(st, CARENCIAS).isEmpty());

            Main.main(new String[] {encuesta, conexion});
            assertEquals(esperado, esperar(st));
            List<String> insertadas = carencias(st, familia);

            postear(st, encuesta, conexion);
            assertEquals(esperado, esperar(st));
            // The same rows with the same Ids: a second post rewrites rows rather than adding new
            // ones.
            assertEquals(insertadas, filas(st, CARENCIAS));

            // Only the second member has a row: it is updated, the others get rows of their own.
            st.executeUpdate("DELETE FROM dbo.AplicacionCarencias WHERE BeneficiarioId <> 'B-002'");
            postear(st, encuesta, conexion);
            assertEquals(esperado, esperar(st));
            // The whole row, Id included, matches the first run, so the kept row was updated in
            // place.
            assertEquals(insertadas.get(1), carencias(st, familia).get(1));
        }
    }

    /** Clears what a post writes, then posts again. */
    private static void postear(Statement st, String encuesta, String conexion) throws SQLException {
        // Values no post writes, so a later match proves the rows were written again.
        st.executeUpdate("UPDATE dbo.AplicacionCarencias SET Edad = -1, NivelPobreza = 'x', Ingreso = 0");
        // NULL here is what esperar waits to see replaced.
        st.executeUpdate("UPDATE dbo.Aplicaciones SET NivelPobreza = NULL, GradoAlimentaria = NULL, Ingreso = NULL");
        Main.main(new String[] {encuesta, conexion});
    }

    /** One row a member, in order, each with the member's beneficiary and results. */
    private static List<String> carencias(Statement st, Familia familia) throws SQLException {
        List<String> filas = filas(st, CARENCIAS);
        assertEquals(3, filas.size());
        for (int i = 0; i < 3; i++) {
            // Members map to B-001, B-002 and B-003 in order; the Id column is not compared here.
            assertTrue(filas.get(i).contains("|B-00" + (i + 1) + "|"
                    + familia.integrantes.get(i).edad + "|" + familia.nivelPobreza + "|" + familia.ingresoFamiliar), filas.get(i));
        }
        return filas;
    }

    /** Post runs on a thread of its own and updates Aplicaciones last: waits for that row. */
    private static List<String> esperar(Statement st) throws Exception {
        // 200 tries of 50 ms make the 10 s of the failure message.
        for (int i = 0; i < 200; i++) {
            List<String> aplicacion = filas(st, APLICACION);
            // A NULL NivelPobreza shows as "null" because filas appends a null string that way;
            // get(0) expects the A-001 row to exist.
            if (!aplicacion.get(0).startsWith("null")) {
                return aplicacion;
            }
            Thread.sleep(50);
        }
        fail("Post wrote no result in 10 s");
        return null;
    }

    private static List<String> filas(Statement st, String sql) throws SQLException {
        List<String> filas = new ArrayList<>();
        try (ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                StringBuilder fila = new StringBuilder();
                for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                    fila.append(c > 1 ? "|" : "").append(rs.getString(c));
                }
                filas.add(fila.toString());
            }
        }
        return filas;
    }
}
