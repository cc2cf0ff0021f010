/*
 * Checks Coneval.calcular against hand-built surveys. Each test writes answers as flat id/value
 * pairs and uses con to merge a base set with changes. calcular turns each array into one
 * Iteracion of Pregunta objects inside an Encuesta, serializes it with Gson and scores the JSON,
 * and the test then asserts on the returned Familia and its integrantes. HOGAR and ADULTO together
 * give a one-member household with no lack, so most tests start from hogar and change only the
 * answers under test. The expected values pin down lack counts, grade thresholds, income bands and
 * poverty labels.
 */
package com.alvetec.coneval;

import com.google.gson.Gson;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

class ConevalTest {
    /** First-iteration household answers with no housing, services or food lack. */
    static final String[] HOGAR = {"987", "1", "141", "1", "44", "131", "47", "153", "46", "140", "54", "160", "56", "170",
            "118", "446", "57", "179", "63", "207", "64", "209", "65", "211", "66", "213", "67", "215"};
    /** An adult with schooling and public health and social security: no lack of their own. */
    static final String[] ADULTO = {"997", "30", "996", "1990-01-01", "993", "1", "27", "34", "130", "509", "37", "95", "82", "259"};

    /** The pairs of base, then of changes: a later id replaces an earlier one, a null value drops it. */
    static String[] con(String[] base, String... cambios) {
        // A LinkedHashMap keeps the output in first-seen order; removing before putting moves a
        // replaced id to the end, so con({"a","1","b","2"}, "a","3") gives b,2,a,3.
        Map<String, String> pares = new LinkedHashMap<>();
        String[] todos = Arrays.copyOf(base, base.length + cambios.length);
        System.arraycopy(cambios, 0, todos, base.length, cambios.length);
        for (int i = 0; i < todos.length; i += 2) {
            pares.remove(todos[i]);
            // A null value only removes, which is how tests drop an answer, as in {"118", null}.
            if (todos[i + 1] != null) {
                pares.put(todos[i], todos[i + 1]);
            }
        }
        return pares.entrySet().stream().flatMap(p -> Stream.of(p.getKey(), p.getValue())).toArray(String[]::new);
    }

    /** Scores a survey with one iteration a member; a value with commas holds several answers. */
    static Familia calcular(double indice, String[]... integrantes) {
        // Origen and asentamiento are the same for every survey built here, so each expected
        // income in these tests rests on asentamiento "21".
        Encuesta e = new Encuesta();
        e.origen = "0";
        e.asentamiento = "21";
        e.indice = indice;
        e.id = "A-001";
        e.iteraciones = new ArrayList<>();
        for (String[] respuestas : integrantes) {
            Iteracion iteracion = new Iteracion();
            // Iteration numbers start at 1 and follow the order of the arrays, which is the order
            // the tests then expect in f.integrantes.
            iteracion.numero = e.iteraciones.size() + 1;
            iteracion.preguntas = new ArrayList<>();
            for (int i = 0; i < respuestas.length; i += 2) {
                Pregunta p = new Pregunta();
                p.id = respuestas[i];
                // A value without commas gives a one-element list, so "6 años" stays one answer;
                // nulls must already be gone through con, since split on null would throw.
                p.valor = Arrays.asList(respuestas[i + 1].split(","));
                iteracion.preguntas.add(p);
            }
            e.iteraciones.add(iteracion);
        }
        // Going through Gson and the string entry point exercises the same JSON parsing a real
        // survey takes, not just the scoring.
        return new Coneval().calcular(new Gson().toJson(e));
    }

    /** A one-member household: the adult with the household answers, changed as given. */
    static Familia hogar(double indice, String... cambios) {
        // ADULTO's ids do not occur in HOGAR, so the first con only appends; the changes then
        // replace or drop answers of either set.
        return calcular(indice, con(con(HOGAR, ADULTO), cambios));
    }

    @Test
    void scoresHouseholdOfThreeWithCrowdingAndFoodLacks() {
        // Answer 987 rises to 3 against 141 still at 1, which is what turns crowding on (compare
        // the 5 in 2 case in housingAndServicesLacks); the other pairs replace HOGAR answers or
        // add this member's own.
        String[] jefe = con(HOGAR, "987", "3", "51", "2", "117", "423", "63", "206", "64", "208", "65", "210",
                "997", "45", "996", "1980-05-10", "993", "1", "998", "1", "27", "34", "130", "509", "131", "567",
                "91", "325", "37", "95", "82", "256", "34", "86", "23", "1");
        String[] conyuge = {"997", "40", "996", "1985-02-02", "993", "2", "998", "2", "27", "34", "130", "509", "131", "568"};
        String[] hijo = {"997", "8", "996", "2018-01-01", "993", "3", "998", "1", "29", "49"};

        // Indice 0.5 enters the income score below as the term 0.5 * -0.071.
        Familia f = calcular(0.5, jefe, conyuge, hijo);

        assertEquals(3, f.integrantes.size());
        assertTrue(f.hacinamiento && f.vivienda && f.alimentaria);
        assertFalse(f.educativa || f.serviciosSalud || f.seguridadSocial || f.servicios);
        // Crowding shows up only inside the housing lack, so housing and food make 2 lacks, not 3.
        assertEquals(2, f.numCarencias);
        assertEquals("Inseguridad alimentaria moderada", f.gradoAlimnetaria);
        // 10 and 11 schooling years of the first two members average 10 (above secondary); the log
        // score sums the "21" model terms that these answers switch on.
        double score = 0.5 * -0.071 - 0.096 - 0.114 - 0.111 - 0.197 + 2 * 0.024 + 0.096 + 0.374
                + Math.log(3) * -0.624 + 0.5 * -0.060 + 0.313 + 7.389;
        // The sum is about 6.951, so 2.71828^6.951 ≈ 1044 and the expected value per member is
        // about 348; Math.E in place of 2.71828 would shift it by about 0.0016, far outside the
        // 1e-9 tolerance.
        assertEquals(Math.pow(2.71828, score) / 3, f.ingresoFamiliar, 1e-9);
        assertEquals(0, f.lineaBienestar);
        // Two lacks at band 0 still give pobreza_moderada; povertyLabelFromLackCountAndWelfareBand
        // shows three lacks at band 0 giving pobreza_extrema.
        assertEquals("pobreza_moderada", f.nivelPobreza);
        assertTrue(f.integrantes.get(0).economicamenteActiva && f.economicamenteActiva && f.tieneActa);
    }

    @Test
    void educationLackByAgeAttendanceAndBirthYear() {
        // A 10-year-old and adults born in 1970 and 1990; the first two are also passed with extra
        // answers so each pair differs only there.
        String[] nino = {"997", "10", "996", "2016-01-01", "993", "3"};
        String[] antes1982 = {"997", "50", "996", "1970-01-01", "993", "4"};
        String[] desde1982 = {"997", "30", "996", "1990-01-01", "993", "4", "130", "507", "131", "6 años"};

        // Members in order: 0 the covered adult, 1 the child without attendance, 2 the child with
        // 29:49, 3 and 4 the 1970 adult without and with six years of schooling, 5 the 1990 adult
        // with the same six years.
        Familia f = calcular(0, con(HOGAR, ADULTO), nino, con(nino, "29", "49"), antes1982,
                con(antes1982, "130", "507", "131", "6 años"), desde1982);

        Integrante sinAsistir = f.integrantes.get(1);
        assertTrue(sinAsistir.inasistencia && sinAsistir.educativa && !sinAsistir.analfabetismo);
        assertEquals(1, sinAsistir.gradoEducativa);
        assertFalse(f.integrantes.get(2).educativa);
        Integrante sinEstudios = f.integrantes.get(3);
        assertTrue(sinEstudios.primariaCompleta && sinEstudios.analfabetismo && sinEstudios.educativa);
        assertEquals(1, sinEstudios.gradoEducativa);
        assertFalse(f.integrantes.get(4).educativa);
        // The same six years that clear member 4 leave the 1990-born member lacking, with
        // secundariaCompleta set and grade 2 instead of 1, so birth year decides the level
        // required.
        Integrante primaria = f.integrantes.get(5);
        assertTrue(primaria.secundariaCompleta && primaria.educativa);
        assertEquals(2, primaria.gradoEducativa);
        assertFalse(f.integrantes.get(0).educativa);
        // The family flags are expected true although member 0 lacks nothing, so one lacking
        // member is enough.
        assertTrue(f.educativa && f.inasistencia && f.analfabetismo);
    }

    @Test
    void healthAndSocialSecurityInheritance() {
        // The head adds 82:256, 91:325 and 34:86 to ADULTO; members 1 to 3 give no health answers
        // of their own.
        String[] jefe = con(con(HOGAR, ADULTO), "82", "256", "91", "325", "34", "86");
        String[] hijo = {"997", "10", "996", "2016-01-01", "993", "3"};
        String[] estudiante = {"997", "20", "996", "2006-01-01", "993", "3", "29", "49"};
        String[] pensionado = {"997", "20", "996", "2006-01-01", "993", "3", "33", "80"};

        Familia f = calcular(0, jefe, hijo, estudiante, pensionado);

        // The 10-year-old and the 20-year-old attending school (29:49) lack neither, being covered
        // through the head.
        for (int i = 0; i < 3; i++) {
            assertFalse(f.integrantes.get(i).serviciosSalud || f.integrantes.get(i).seguridadSocial, "integrante " + i);
        }
        // Not attending school at 20, so nothing is inherited; the pension would give social
        // security, but lacking health access comes first.
        assertTrue(f.integrantes.get(3).seguroDirecto);
        assertTrue(f.integrantes.get(3).serviciosSalud && f.integrantes.get(3).seguridadSocial);
        assertTrue(f.serviciosSalud && f.seguridadSocial);

        // Dropping the head's answer 37 is enough for the 10-year-old to lack health access.
        Familia sinJefeCubierto = calcular(0, con(con(HOGAR, ADULTO), "37", null), hijo);
        assertTrue(sinJefeCubierto.integrantes.get(1).serviciosSalud);
    }

    @Test
    void housingAndServicesLacks() {
        // Each case changes one answer of the lack-free household, so only one flag and its group
        // are expected to turn on.
        Familia sinPiso = hogar(0, "44", null);
        assertTrue(sinPiso.piso && sinPiso.vivienda);
        assertFalse(sinPiso.techo || sinPiso.servicios);
        Familia techoDeCarton = hogar(0, "47", "146");
        assertTrue(techoDeCarton.techo && techoDeCarton.vivienda);
        assertFalse(techoDeCarton.piso);

        Familia sinAgua = hogar(0, "54", null);
        assertTrue(sinAgua.agua && sinAgua.servicios);
        // A services lack does not spill into housing, and water is judged apart from drainage and
        // electricity.
        assertFalse(sinAgua.vivienda || sinAgua.drenaje || sinAgua.electricidad);

        // Crowding follows 987 over 141: 5 / 2 = 2.5 is crowded while 4 / 2 = 2.0 is not, so the
        // limit lies between the two.
        Familia cincoEnDos = hogar(0, "987", "5", "141", "2");
        assertTrue(cincoEnDos.hacinamiento && cincoEnDos.vivienda);
        assertFalse(cincoEnDos.servicios);
        assertFalse(hogar(0, "987", "4", "141", "2").hacinamiento);

        // The fuel lack needs answer 58 to be 182; 183 beside the same 57 answer gives none.
        Familia sinCombustible = hogar(0, "57", "177", "58", "182");
        assertTrue(sinCombustible.combustible);
        assertFalse(hogar(0, "57", "177", "58", "183").combustible);
    }

    @Test
    void foodSecurityGradesWithAndWithoutChildSection() {
        String[] ninos = {"69", "219", "70", "221", "71", "223", "72", "225", "73", "227", "74", "229"};
        // Without the child section, lacking answers count as 0 for security, 2 for leve, 3 for
        // moderada and 5 for severa, and only moderada and severa set the food lack.
        assertAlimentaria(false, "Seguridad alimentaria", hogar(0));
        assertAlimentaria(false, "Inseguridad alimentaria leve", hogar(0, "63", "206", "65", "210"));
        assertAlimentaria(true, "Inseguridad alimentaria moderada", hogar(0, "63", "206", "65", "210", "66", "212"));
        assertAlimentaria(true, "Inseguridad alimentaria severa", hogar(0, "63", "206", "65", "210", "66", "212", "67", "214", "68", "216"));

        // With the six child answers present, the same three adult answers give only leve; 4
        // lacking answers (adding 69:218) give moderada and 8 give severa, so the cuts move up
        // when that section is answered.
        String[] tres = con(ninos, "63", "206", "65", "210", "66", "212");
        assertAlimentaria(false, "Inseguridad alimentaria leve", hogar(0, tres));
        assertAlimentaria(true, "Inseguridad alimentaria moderada", hogar(0, con(tres, "69", "218")));
        assertAlimentaria(true, "Inseguridad alimentaria severa",
                hogar(0, con(tres, "67", "214", "68", "216", "69", "218", "70", "220", "71", "222")));
    }

    private static void assertAlimentaria(boolean carente, String grado, Familia f) {
        assertEquals(carente, f.alimentaria, grado);
        assertEquals(grado, f.gradoAlimnetaria);
    }

    @Test
    void povertyLabelFromLackCountAndWelfareBand() {
        // Indice moves only the income: 0 gives band 0, -6 band 1 and -20 band 2 for this household.
        String[] unaCarencia = {"118", null};
        String[] tresCarencias = {"130", null, "37", null};
        // No lack is not poor at band 2 but vulnerable by income at band 1; one lack at band 2 is
        // vulnerable by lack; any lack count at band 1 is moderate poverty, and three lacks at
        // band 0 are extreme.
        assertPobreza(0, 2, "no_pobre_no_vulnerable", hogar(-20));
        assertPobreza(0, 1, "vulnerable_ingresos", hogar(-6));
        assertPobreza(1, 2, "vulnerable_carencia_social", hogar(-20, unaCarencia));
        assertPobreza(1, 1, "pobreza_moderada", hogar(-6, unaCarencia));
        assertPobreza(3, 1, "pobreza_moderada", hogar(-6, tresCarencias));
        assertPobreza(3, 0, "pobreza_extrema", hogar(0, tresCarencias));
    }

    private static void assertPobreza(int carencias, int linea, String nivel, Familia f) {
        assertEquals(carencias, f.numCarencias, nivel);
        assertEquals(linea, f.lineaBienestar, nivel);
        assertEquals(nivel, f.nivelPobreza);
    }

    @Test
    void socialFabricScoresTakeTheMajorityAndTiesGiveTwo() {
        // With none of these answers given, the scores fall back to 2, the value a tie also gives.
        assertEquals(2, hogar(0).seguridadPublica);
        assertEquals(2, hogar(0).tejido);
        // Three agreeing answers give 3 or 1; 962 with 966 pull opposite ways and tie at 2.
        assertEquals(3, hogar(0, "187", "962", "188", "965", "189", "969").seguridadPublica);
        assertEquals(1, hogar(0, "187", "963", "188", "966", "189", "968").seguridadPublica);
        assertEquals(2, hogar(0, "187", "962", "188", "966").seguridadPublica);

        String[] tres = {"187", "962", "181", "933", "182", "936", "167", "852"};
        // Each component scores 3 on its own, so tejido, the majority over the components, is 3 as
        // well.
        Familia mayoria = hogar(0, tres);
        assertEquals(3, mayoria.seguridadPublica);
        assertEquals(3, mayoria.movilidad);
        assertEquals(3, mayoria.confianzaInstituciones);
        assertEquals(3, mayoria.tejido);
        // Two 3s against two 1s (trust and networks) and one 2.
        Familia empate = hogar(0, con(tres, "167", "849", "159", "818"));
        assertEquals(1, empate.confianzaInstituciones);
        assertEquals(1, empate.redesSociales);
        assertEquals(2, empate.tejido);

        // Satisfied on health, housing, education and family against three dissatisfied answers.
        assertEquals(3, hogar(0, "146", "700", "154", "787", "155", "798", "156", "809",
                "145", "679", "147", "701", "148", "712").satisfaccion);
    }

    @Test
    void malformedOrEmptySurveyStillReturnsFamilia() {
        // Input that is not JSON still gives a Familia with no members rather than an exception.
        Familia malformada = new Coneval().calcular("not a survey");
        assertNotNull(malformada);
        assertTrue(malformada.integrantes.isEmpty());

        Familia vacia = new Coneval().calcular("{origen: '0', asentamiento: '21', iteraciones: []}");
        assertTrue(vacia.integrantes.isEmpty());
        // With no iterations there are no members and nivelPobreza is left null.
        assertNull(vacia.nivelPobreza);
    }
}
