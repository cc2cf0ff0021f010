/*
 * Scores one household survey given as JSON. Gson parses it into iterations of answered questions,
 * one per household member, and each iteration becomes a map from question id to Pregunta. Member
 * passes set education flags and health and insurance data. Household-wide OR-ed flags then let
 * members inherit health or social-security coverage through kinship. The first iteration's map
 * also supplies the dwelling, food, social-fabric and income answers, and the estimated per-capita
 * income plus a count of six lacks selects a poverty label. Most helpers read only valor.get(0),
 * give a missing question a fixed default, and compare answers against string codes.
 */
package com.alvetec.coneval;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

/**
 * Declares no fields, so each call works only on its arguments and locals, and calls share no
 * state; the two calcular overloads are the public entry points.
 */
public class Coneval {

    /**
     * Delegates with a null connection JSON; the connection is parsed only when the survey's
     * origen is "1".
     */
    public Familia calcular(String encuesta) {
        return calcular(encuesta, null);
    }

    /**
     * Builds and returns one Familia. The steps run in a fixed order because later steps read
     * flags set by earlier ones. Any exception raised inside the try, from parsing, a missing
     * required question or a bad number, is caught, so the caller gets whatever fields were filled
     * before the failure.
     */
    public Familia calcular(String encuesta, String conexionJson) {
        int numCarencias;

        // integrantes is created before the try, so even a survey that fails to parse returns a
        // family with an empty member list.
        Familia familia = new Familia();
        familia.integrantes = new ArrayList<Integrante>();
        Gson gson = new GsonBuilder().create();
        try {
            // Later steps read iteraciones, asentamiento, indice, origen and id from the parsed
            // Encuesta.
            Encuesta e = gson.fromJson(encuesta, Encuesta.class);

            // Members are numbered from 1, while the preguntas map keys their answer maps from 0;
            // key 0, the first iteration, is also read as the household's answers.
            int iIntegrante = 1;
            HashMap<Integer, HashMap<String, Pregunta>> preguntas = new HashMap<>();
            ArrayList<IntegranteSalud> datosSalud = new ArrayList<>();
            int numIteracion = 0;

            for (Iteracion iteracion : e.iteraciones) {
                // Indexing by id means that a question id repeated within one iteration keeps only
                // the last Pregunta.
                HashMap<String, Pregunta> preguntasMap = new HashMap<>();
                for (Pregunta pr : iteracion.preguntas) {
                    preguntasMap.put(pr.id, pr);
                }
                preguntas.put(numIteracion++, preguntasMap);
                Integrante integrante = new Integrante();
                integrante.numIntegrante = iIntegrante++;
                // buildIntegrante writes the education flags straight into integrante and returns
                // the health and insurance record. The next lines copy that record's fields
                // across, and datosSalud keeps it for the household pass below.
                IntegranteSalud datoSalud = this.buildIntegrante(integrante, preguntasMap);
                integrante.economicamenteActiva = datoSalud.PersonaEconomicamenteActiva;
                integrante.parentescoId = datoSalud.parentescoId;
                integrante.sexoId = datoSalud.sexoId;
                integrante.saludDirecto = datoSalud.SaludDirecto;
                integrante.seguroDirecto = datoSalud.SeguroDirecto;
                integrante.edad = datoSalud.edad;
                integrante.asisteEscuela = datoSalud.asisteEscuela;
                integrante.ssalud = datoSalud.SSalud;
                integrante.seguroPopular = datoSalud.seguroPopular;
                datosSalud.add(datoSalud);
                familia.integrantes.add(integrante);
            }
            // Each flag becomes true when at least one member of that kinship ("1", "2" or "3")
            // has direct health or insurance coverage. These flags must be complete before any
            // member's lack is judged, because members inherit coverage from these relatives.
            boolean jefeSalud = false;
            boolean conyugeSalud = false;
            boolean hijoSalud = false;
            boolean jefeSeguro = false;
            boolean conyugeSeguro = false;
            boolean hijoSeguro = false;
            for (IntegranteSalud integrante : datosSalud) {
                jefeSalud |= integrante.jefeSalud;
                conyugeSalud |= integrante.conyugeSalud;
                hijoSalud |= integrante.hijoSalud;
                jefeSeguro |= integrante.jefeSeguro;
                conyugeSeguro |= integrante.conyugeSeguro;
                hijoSeguro |= integrante.hijoSeguro;
            }

            // For each member, health must be set before social security: calcularCarenciaSocial
            // reads integrante.serviciosSalud, and a member who lacks health also comes out
            // lacking social security.
            for (Integrante integrante : familia.integrantes) {
                integrante.serviciosSalud = this.calcularCarenciaSalud(integrante, jefeSalud, conyugeSalud, hijoSalud);
                integrante.seguridadSocial = this.calcularCarenciaSocial(integrante, jefeSeguro, conyugeSeguro, hijoSeguro);
            }


            // Each family flag is the OR over members, so one member with a lack marks the whole
            // family. With no members, these flags keep their initial values.
            for (Integrante integrante : familia.integrantes) {
                familia.tieneActa |= integrante.tieneActa;
                familia.educativa |= integrante.educativa;
                familia.analfabetismo |= integrante.analfabetismo;
                familia.discapacidad |= integrante.discapacidad;
                familia.inasistencia |= integrante.inasistencia;
                familia.primariaCompleta |= integrante.primariaCompleta;
                familia.secundariaCompleta |= integrante.secundariaCompleta;
                familia.seguridadSocial |= integrante.seguridadSocial;
                familia.serviciosSalud |= integrante.serviciosSalud;
                familia.economicamenteActiva |= integrante.economicamenteActiva;
            }


            // Housing, services, social-fabric and ownership answers come from the first iteration
            // only. With no iterations, preguntas.get(0) is null, the first helper throws, and the
            // catch returns the family without these fields.
            familia.vivienda = this.calcularCarenciaVivienda(preguntas.get(0));
            familia.piso = this.calcularCarenciaPiso(preguntas.get(0));
            familia.techo = this.calcularCarenciaTecho(preguntas.get(0));
            familia.muro = this.calcularCarenciaMuro(preguntas.get(0));
            familia.hacinamiento = this.calcularCarenciaHacinamiento(preguntas.get(0));
            familia.servicios = this.calcularCarenciaInfraestructura(preguntas.get(0));
            familia.agua = this.calcularCarenciaAgua(preguntas.get(0));
            familia.drenaje = this.calcularCarenciaDrenaje(preguntas.get(0));
            familia.electricidad = this.calcularCarenciaElectricidad(preguntas.get(0));
            familia.combustible = this.calcularCarenciaCombustible(preguntas.get(0));
            familia.seguridadPublica = this.calcularSeguridadPublica(preguntas.get(0));
            familia.seguridadParque = this.calcularSeguridadParque(preguntas.get(0));
            familia.confianzaInstituciones = this.calcularConfianzaInstituciones(preguntas.get(0));
            familia.confianzaLiderez = this.calcularConfianzaLideres(preguntas.get(0));
            familia.movilidad = this.calcularMovilidad(preguntas.get(0));
            familia.redesSociales = calcularRedesSociales(preguntas.get(0));
            familia.satisfaccion = calcularSatisfaccion(preguntas.get(0));
            // calcularTejido reads the 1/2/3 results of five calls made just above, so this line
            // must stay after them.
            familia.tejido = calcularTejido(familia.redesSociales, familia.seguridadPublica, familia.satisfaccion, familia.movilidad, familia.confianzaInstituciones);
            familia.propiedadVivienda = this.calcularPropiedad(preguntas.get(0));

            // One call yields both the yes/no lack and the text grade.
            CarenciaAlimentaria ca = this.calcularCarenciaAlimentaria(preguntas.get(0));
            familia.alimentaria = ca.carente;
            familia.gradoAlimnetaria = ca.gradoCarencia;

            // Income reads every member's answer map plus the survey's asentamiento and indice,
            // and the per-capita result then picks a welfare level from 0 to 2.
            familia.ingresoFamiliar = this.calcularIngresos(preguntas, e.asentamiento, e.indice);
            familia.lineaBienestar = this.calcularLineaBienestar(familia.ingresoFamiliar, e.asentamiento);

            // Only six lacks count toward numCarencias. Piso, techo, muro and hacinamiento reach
            // the count through vivienda, and agua, drenaje and electricidad through servicios;
            // combustible, seguridadPublica and the other social scores are stored but never
            // counted. For example, educativa and alimentaria true with the rest false give 2.
            numCarencias = 0;
            if (familia.educativa) {
                numCarencias++;
            }
            if (familia.serviciosSalud) {
                numCarencias++;
            }
            if (familia.seguridadSocial) {
                numCarencias++;
            }
            if (familia.vivienda) {
                numCarencias++;
            }
            if (familia.servicios) {
                numCarencias++;
            }
            if (familia.alimentaria) {
                numCarencias++;
            }
            familia.numCarencias = numCarencias;
            // With numCarencias 2 and lineaBienestar 0, the label is "pobreza_moderada"; the same
            // 2 with lineaBienestar 2 gives "vulnerable_carencia_social".
            familia.nivelPobreza = calcularGradoPobreza(numCarencias, familia.lineaBienestar);

            // When origen is "1", the connection JSON is parsed, its server is printed, and a new
            // thread runs Post with the survey id, this familia and the connection. calcular does
            // not wait for that thread, so the same familia object is returned while the thread
            // may still hold it.
            if(e.origen.equalsIgnoreCase("1")){
                Conexion conexion = gson.fromJson(conexionJson, Conexion.class);
                System.out.println(conexion.server);
                Thread thread = new Thread(new Post(e.id,familia,conexion));
                thread.start();

            }

        } catch (Exception excepcion) {
            // Only the exception message is printed; the familia built so far is still returned
            // below.
            System.out.println(excepcion.getMessage());
        }

        return familia;
    }

    /**
     * Fills the per-member education fields in place, then returns the separately built health and
     * insurance record. Every education helper it calls parses question "997" (age), so that
     * question must be present in each member's map, or the call throws.
     */
    private IntegranteSalud buildIntegrante(Integrante integrante, HashMap<String, Pregunta> preguntasMap) {
        integrante.tieneActa = this.calcularTieneActa(preguntasMap);
        integrante.analfabetismo = this.calcularAnalfabetismo(preguntasMap);
        integrante.inasistencia = this.calcularInasistencia(preguntasMap);
        integrante.primariaCompleta = this.calcularPrimariaCompleta(preguntasMap);
        integrante.secundariaCompleta = this.calcularSecundarioIncompleta(preguntasMap);
        integrante.discapacidad = this.tieneDiscapacidad(preguntasMap);
        // gradoEducativa keeps the 0, 1 or 2 grade, and any non-zero grade marks the member as
        // lacking education.
        short gradoEducativa = this.calcularCarenciaEducativa(preguntasMap);
        integrante.gradoEducativa = gradoEducativa;
        integrante.educativa = gradoEducativa > 0;
        return this.parseSeguridad(preguntasMap);
    }

    /**
     * Parses through double so that decimal answers are accepted: "34.0" gives 34 and "12.9" gives
     * 12, since the cast truncates toward zero. A non-numeric string throws NumberFormatException,
     * which ends the whole calcular call.
     */
    private static int parseInt(String s) {
        double v = Double.parseDouble(s);
        return (int) v;
    }

    /**
     * Question "42" may carry several values; any value equal to "1" marks a disability, and a
     * missing question means none.
     */
    private boolean tieneDiscapacidad(HashMap<String, Pregunta> preguntasMap) {
        if(preguntasMap.get("42") != null) {
            for (String s : preguntasMap.get("42").valor) {
                if (s.equals("1")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A missing question "23" gives false; otherwise only a first value of "1" gives true.
     */
    private boolean calcularTieneActa(HashMap<String, Pregunta> preguntasMap) {
        return preguntasMap.get("23") == null ? false : preguntasMap.get("23").valor.get(0).equals("1");
    }

    /**
     * Only answer "34" to question "27" counts as being able to read, so a 16-year-old with no
     * answer to "27" comes out true. Age must be over 15: at exactly 15 the result is false.
     */
    private boolean calcularAnalfabetismo(HashMap<String, Pregunta> preguntasMap) {

        boolean sabeLeer = preguntasMap.get("27") == null ? false : preguntasMap.get("27").valor.get(0).equals("34");
        int edad = parseInt(preguntasMap.get("997").valor.get(0));
        return !sabeLeer && edad > 15;
    }

    /**
     * True only for ages 3 to 15 whose education level from parseGradoEstudio is below 2 and who
     * do not answer "49" to question "29". A missing "29" counts as not attending. Example: age
     * 10, level "507" with grade "6 años" gives level 1, and a "29" answer other than "49" gives
     * true.
     */
    private boolean calcularInasistencia(HashMap<String, Pregunta> preguntasMap) {
        Pregunta nivelEstudios = preguntasMap.get("130");
        Pregunta gradoEstudios = preguntasMap.get("131");
        Pregunta asistencia = preguntasMap.get("29");
        int edad = parseInt(preguntasMap.get("997").valor.get(0));
        int nivelEducativo = parseGradoEstudio(nivelEstudios, gradoEstudios);
        return edad >= 3 && edad <= 15 && nivelEducativo < 2 && (asistencia == null || !asistencia.valor.get(0).equals("49"));
    }

    /**
     * The birth year is the first four characters of the "996" answer, parsed as a number; a
     * shorter string throws. The result is true for members aged 16 or more, born in 1981 or
     * earlier, with level 0.
     */
    private boolean calcularPrimariaCompleta(HashMap<String, Pregunta> preguntasMap) {
        Pregunta nivelEstudios = preguntasMap.get("130");
        Pregunta gradoEstudios = preguntasMap.get("131");
        int anoNacimiento = parseInt(preguntasMap.get("996").valor.get(0).substring(0, 4));
        int edad = parseInt(preguntasMap.get("997").valor.get(0));
        int nivelEducativo = parseGradoEstudio(nivelEstudios, gradoEstudios);
        return edad >= 16 && anoNacimiento <= 1981 && nivelEducativo == 0;
    }

    /**
     * The counterpart for members born in 1982 or later: aged 16 or more with level below 2. The
     * caller stores the result in secundariaCompleta.
     */
    private boolean calcularSecundarioIncompleta(HashMap<String, Pregunta> preguntasMap) {
        Pregunta nivelEstudios = preguntasMap.get("130");
        Pregunta gradoEstudios = preguntasMap.get("131");
        int anoNacimiento = parseInt(preguntasMap.get("996").valor.get(0).substring(0, 4));
        int edad = parseInt(preguntasMap.get("997").valor.get(0));
        int nivelEducativo = parseGradoEstudio(nivelEstudios, gradoEstudios);
        return edad >= 16 && anoNacimiento >= 1982 && nivelEducativo < 2;
    }

    /**
     * Returns a grade: 1 for a child aged 3 to 15 who neither attends (answer "49") nor has
     * reached level 2; 2 for an adult born in 1982 or later below level 2; 1 for an older adult
     * with level 0; otherwise 0, including under age 3. Example: age 20, born in 2000, level 1
     * gives 2.
     */
    private short calcularCarenciaEducativa(HashMap<String, Pregunta> preguntasMap) {
        Pregunta nivelEstudios = preguntasMap.get("130");
        Pregunta gradoEstudios = preguntasMap.get("131");
        Pregunta asistencia = preguntasMap.get("29");

        int anoNacimiento = parseInt(preguntasMap.get("996").valor.get(0).substring(0, 4));
        int edad = parseInt(preguntasMap.get("997").valor.get(0));
        int nivelEducativo = parseGradoEstudio(nivelEstudios, gradoEstudios);

        if (edad >= 3 && edad <= 15) {
            // Java binds this as ((attends && is "49") || level >= 2) ? 0 : 1, so either attending
            // or reaching level 2 clears the lack.
            return (short) (asistencia != null && asistencia.valor.get(0).equals("49") || nivelEducativo >= 2 ? 0 : 1);
        } else if (edad >= 16) {
            if (anoNacimiento >= 1982) {
                return (short) (nivelEducativo < 2 ? 2 : 0);
            } else {
                return (short) (nivelEducativo == 0 ? 1 : 0);
            }
        }
        return 0;
    }

    /**
     * Derives one member's employment, health-service, affiliation and kinship facts and condenses
     * them into direct health and insurance flags, kinship-tagged copies of those flags for
     * household pooling, and fallback public-coverage flags. Each missing question yields false
     * rather than an exception, except age ("997"), which is required.
     */
    private IntegranteSalud parseSeguridad(HashMap<String, Pregunta> preguntasMap) {
        IntegranteSalud is = new IntegranteSalud();

        Pregunta tipoTrabajo = preguntasMap.get("33");
        Pregunta prestacionLaboral = preguntasMap.get("34");
        Pregunta subordinado = preguntasMap.get("91");
        Pregunta autoEmpleado = preguntasMap.get("92");
        Pregunta servicioMedico = preguntasMap.get("37");
        Pregunta parentesco = preguntasMap.get("993");
        Pregunta sexo = preguntasMap.get("998");
        Pregunta edad = preguntasMap.get("997");
        Pregunta tipoAfiliacion = preguntasMap.get("82");
        Pregunta contratacionVoluntaria = preguntasMap.get("96");
        Pregunta asistencia = preguntasMap.get("29");

        // Answer codes are compared as strings. Questions "96" and "82" each feed several flags,
        // and "96" decides both tieneSegurovoluntario ("342") and aforeVoluntaria ("341").
        boolean tieneSegurovoluntario = (contratacionVoluntaria == null ? false : "342".equals(contratacionVoluntaria.valor.get(0)));
        boolean esEmpleado = subordinado != null && subordinado.valor.get(0).equals("325");
        boolean esIndependiente = autoEmpleado != null && autoEmpleado.valor.get(0).equals("328");
        // Question "34" is multi-valued, so tieneAfore checks all of its values for "86", not only
        // the first.
        boolean tieneAfore = prestacionLaboral != null && prestacionLaboral.valor.contains("86");
        boolean aforeVoluntaria = (contratacionVoluntaria == null ? false : "341".equals(contratacionVoluntaria.valor.get(0).toLowerCase()));
        boolean esPensionado = (tipoTrabajo == null ? false : "80".equals(tipoTrabajo.valor.get(0).toLowerCase()));

        boolean afiliacionTrabajo = false;
        boolean afiliacionJubilacion = false;
        boolean afiliacionContratacion = false;
        boolean esJefeHogar = false;
        boolean esConyuge = false;
        boolean esHijo = false;

        // serviciosPublicos is a subset of serviciosMedicos, so SSalud below can only be true when
        // tieneServicioMedico already is.
        ArrayList<String> serviciosMedicos = new ArrayList<>();
        Collections.addAll(serviciosMedicos, "95", "96", "97", "98", "99", "100", "101");

        ArrayList<String> serviciosPublicos = new ArrayList<>();
        Collections.addAll(serviciosPublicos, "95", "96", "97", "98");

        ArrayList<String> afiliaciones = new ArrayList<>();
        Collections.addAll(afiliaciones, "259", "260", "261", "262", "263");
        // Sets at most one affiliation flag from the first answer. Code "262" sets
        // afiliacionContratacion and also appears in afiliaciones, which SSalud uses.
        if (tipoAfiliacion != null) {
            switch (tipoAfiliacion.valor.get(0)) {
                case "256":
                    afiliacionTrabajo = true;
                    break;
                case "257":
                    afiliacionJubilacion = true;
                    break;
                case "262":
                    afiliacionContratacion = true;
                    break;
                default:
                    break;
            }
        }
        // Kinship codes "1", "2" and "3" map to themselves and any other answer maps to "4". When
        // question "993" is missing, parentescoId is left as IntegranteSalud initialises it.
        if (parentesco != null) {
            switch (parentesco.valor.get(0)) {
                case "1":
                    is.parentescoId = "1";
                    esJefeHogar = true;
                    break;
                case "2":
                    is.parentescoId = "2";
                    esConyuge = true;
                    break;
                case "3":
                    is.parentescoId = "3";
                    esHijo = true;
                    break;
                default:
                    is.parentescoId = "4";
                    break;
            }
        }
        // Age must be present and numeric; a null edad Pregunta throws here.
        int edadIntegrante = parseInt(edad.valor.get(0));
        boolean tieneEmpleo = esEmpleado || esIndependiente;
        // A missing service maps to the empty string, which none of the lists contain, so the
        // lookup gives false instead of dereferencing null.
        boolean tieneServicioMedico = serviciosMedicos.contains(servicioMedico == null ? "" : servicioMedico.valor.get(0));
        boolean servicioMedicoLaboral = tieneEmpleo && tieneServicioMedico && afiliacionTrabajo;
        // Voluntary contracting counts only for ages 12 to 97 inclusive, and, like the employment
        // route, only when the service answer is in serviciosMedicos.
        boolean servicioMedicoVoluntario = tieneServicioMedico && afiliacionContratacion && edadIntegrante >= 12 && edadIntegrante <= 97;
        // A member is jubilado either when they have no job and answered "80" to question "33", or
        // whenever the affiliation is "257", whatever their employment.
        boolean esJubilado = (!tieneEmpleo && esPensionado) || afiliacionJubilacion;
        boolean tieneSeguroPopular = servicioMedico == null ? false : servicioMedico.valor.get(0).equals("99");
        //Calcular si el integrante es economicamente activo
        is.PersonaEconomicamenteActiva = (edadIntegrante >= 16 && tieneEmpleo);
        //Hacer suposiciones con los datos para ver si tiene salud por alguna forma
        is.SaludDirecto = esEmpleado && servicioMedicoLaboral || esIndependiente && (servicioMedicoLaboral || servicioMedicoVoluntario);
        // Direct insurance needs the same job-linked health access as SaludDirecto plus a
        // retirement account: "86" among the "34" values, or for the self-employed also the
        // voluntary "341". Any jubilado qualifies even without health access, so SeguroDirecto can
        // be true while SaludDirecto is false.
        is.SeguroDirecto = esEmpleado && servicioMedicoLaboral && tieneAfore || esIndependiente && (servicioMedicoLaboral || servicioMedicoVoluntario) && (tieneAfore || aforeVoluntaria) || esJubilado;
        // These flags are OR-ed across the household in calcular; only kinships "1", "2" and "3"
        // can raise them.
        is.jefeSalud = esJefeHogar && is.SaludDirecto;
        is.conyugeSalud = esConyuge && is.SaludDirecto;
        is.hijoSalud = esHijo && is.SaludDirecto;

        // Fallback public coverage needs a service code from "95" to "98" together with an
        // affiliation from "259" to "263".
        is.SSalud = tieneServicioMedico && serviciosPublicos.contains(servicioMedico == null ? "" : servicioMedico.valor.get(0)) && afiliaciones.contains(tipoAfiliacion == null ? "" : tipoAfiliacion.valor.get(0));

        is.jefeSeguro = esJefeHogar && is.SeguroDirecto;
        is.conyugeSeguro = esConyuge && is.SeguroDirecto;
        is.hijoSeguro = esHijo && is.SeguroDirecto;

        is.edad = edadIntegrante;
        is.asisteEscuela = asistencia != null && asistencia.valor.get(0).equals("49");
        // "99" is in serviciosMedicos, so tieneSeguroPopular never adds anything beyond
        // tieneServicioMedico; in effect this flag is true for any listed service or a "96" answer
        // of "342".
        is.seguroPopular = tieneSeguroPopular || tieneServicioMedico || tieneSegurovoluntario;
        // A missing sex question defaults the id to "1".
        is.sexoId = (sexo == null ? "1" : sexo.valor.get(0));

        return is;
    }

    /**
     * Reduces level and grade answers to 0, 1 or 2. A missing level counts as "566", which gives
     * 0. A missing grade counts as "1 años". Level "507" gives 1 only with grade "6 años" (any
     * case). Level "508" gives 2 for grades "3 años" through "6 años", else 1. Any other level
     * gives 2. Example: "508" with "2 años" gives 1.
     */
    private int parseGradoEstudio(Pregunta nivelEducativo, Pregunta gradoEducativo) {
        int numeroEducativo;
        String nivel = (nivelEducativo == null ? "566" : nivelEducativo.valor.get(0));
        String grado = (gradoEducativo == null ? "1 años" : gradoEducativo.valor.get(0));
        switch (nivel) {
            case "566":
            case "506":
                numeroEducativo = 0;
                break;
            case "507":
                numeroEducativo = (grado == null ? 0 : (grado.equalsIgnoreCase("6 años") ? 1 : 0));
                break;
            case "508":
                numeroEducativo = (grado == null ? 0 : ((grado.equalsIgnoreCase("3 años") || grado.equalsIgnoreCase("4 años") || grado.equalsIgnoreCase("5 años") || grado.equalsIgnoreCase("6 años")) ? 2 : 1));
                break;
            default:
                numeroEducativo = 2;
                break;
        }
        return numeroEducativo;
    }

    /**
     * Lacks housing when any one of floor, roof, wall or crowding lacks. The checks stop at the
     * first true one, so crowding, the only check here that parses numbers, runs only when the
     * other three pass.
     */
    private boolean calcularCarenciaVivienda(HashMap<String, Pregunta> preguntasMap) {
        if (this.calcularCarenciaPiso(preguntasMap)) {
            return true;
        }
        if (this.calcularCarenciaTecho(preguntasMap)) {
            return true;
        }
        if (this.calcularCarenciaMuro(preguntasMap)) {
            return true;
        }
        if (this.calcularCarenciaHacinamiento(preguntasMap)) {
            return true;
        }
        return false;
    }

    /**
     * Called twice per family, once for familia.piso and once inside calcularCarenciaVivienda; a
     * lack is a first answer of "130".
     */
    private boolean calcularCarenciaPiso(HashMap<String, Pregunta> preguntasMap) {
        // A missing answer counts as a lack.
        return (preguntasMap.get("44") == null ? true : preguntasMap.get("44").valor.get(0).equals("130"));
    }

    /**
     * A missing roof question, or a roof answer of "145" or "146", counts as a lack.
     */
    private boolean calcularCarenciaTecho(HashMap<String, Pregunta> preguntasMap) {
        ArrayList<String> techos = new ArrayList<>(Arrays.asList("145", "146"));

        return (preguntasMap.get("47") == null ? true : techos.contains(preguntasMap.get("47").valor.get(0)));
    }

    /**
     * A missing wall question, or a wall answer from "135" to "139", counts as a lack.
     */
    private boolean calcularCarenciaMuro(HashMap<String, Pregunta> preguntasMap) {
        ArrayList<String> muros = new ArrayList<>(Arrays.asList("135", "136", "137", "138", "139"));

        return (preguntasMap.get("46") == null ? true : muros.contains(preguntasMap.get("46").valor.get(0)));
    }

    /**
     * People ("987") over rooms ("141") in float: 5 people in 2 rooms gives 2.5, a lack, while 4
     * in 2 gives 2.0, not a lack. Both questions are required. Zero rooms does not throw: with
     * people present the quotient is Infinity (a lack), and 0/0 is NaN, which compares false.
     */
    private boolean calcularCarenciaHacinamiento(HashMap<String, Pregunta> preguntasMap) {
        float cociente;
        int personas = parseInt(preguntasMap.get("987").valor.get(0));
        int numCuartos = parseInt(preguntasMap.get("141").valor.get(0));
        cociente = (float) personas / numCuartos;
        return cociente >= 2.5;
    }

    /**
     * A missing water question, or a pipe answer of "164" to "167" or "643", counts as a lack.
     */
    private boolean calcularCarenciaAgua(HashMap<String, Pregunta> preguntasMap) {
        ArrayList<String> tiposTuberia = new ArrayList<>(Arrays.asList("164", "165", "166", "167", "643"));

        return (preguntasMap.get("54") == null ? true : tiposTuberia.contains(preguntasMap.get("54").valor.get(0)));
    }

    /**
     * A missing drainage question, or an answer of "172", "173" or "174", counts as a lack.
     */
    private boolean calcularCarenciaDrenaje(HashMap<String, Pregunta> preguntasMap) {
        ArrayList<String> tiposDrenaje = new ArrayList<>(Arrays.asList("172", "173", "174"));

        return (preguntasMap.get("56") == null ? true : tiposDrenaje.contains(preguntasMap.get("56").valor.get(0)));
    }

    /**
     * A missing electricity question, or an answer of "447", counts as a lack.
     */
    private boolean calcularCarenciaElectricidad(HashMap<String, Pregunta> preguntasMap) {
        return (preguntasMap.get("118") == null ? true : preguntasMap.get("118").valor.get(0).equals("447"));
    }

    /**
     * A missing "57" counts as a lack. For fuel answers "177" or "178", a lack depends on "58":
     * missing or "182" means a lack. Any other fuel answer means no lack.
     */
    private boolean calcularCarenciaCombustible(HashMap<String, Pregunta> preguntasMap) {
        Pregunta preguntaCombustible = preguntasMap.get("57");

        if (preguntaCombustible == null) {
            return true;
        }

        ArrayList<String> tiposCombustible = new ArrayList<>(Arrays.asList("177", "178"));

        if (tiposCombustible.contains(preguntaCombustible.valor.get(0))) {
            return (preguntasMap.get("58") == null ? true : preguntasMap.get("58").valor.get(0).equals("182"));
        } else {
            return false;
        }
    }

    /**
     * Combines water, drainage and electricity, stopping at the first lack; the fuel check is not
     * part of it.
     */
    private boolean calcularCarenciaInfraestructura(HashMap<String, Pregunta> preguntasMap) {
        if (this.calcularCarenciaAgua(preguntasMap)) {
            return true;
        }
        if (this.calcularCarenciaDrenaje(preguntasMap)) {
            return true;
        }
        if (this.calcularCarenciaElectricidad(preguntasMap)) {
            return true;
        }
        return false;
    }

    /**
     * Counts affirmative food answers and grades them, with different thresholds depending on
     * whether the child questions were asked. Adult questions "63" to "67" are required; a missing
     * one throws.
     */
    private CarenciaAlimentaria calcularCarenciaAlimentaria(HashMap<String, Pregunta> preguntasMap) {
        CarenciaAlimentaria carencia = new CarenciaAlimentaria();
        String variedad = preguntasMap.get("63").valor.get(0);
        String omitio = preguntasMap.get("64").valor.get(0);
        String menos = preguntasMap.get("65").valor.get(0);
        String falta = preguntasMap.get("66").valor.get(0);
        String hambre = preguntasMap.get("67").valor.get(0);
        // A missing "68" becomes the empty string, which never matches "216", so it adds nothing
        // to the count.
        String ayuno = (preguntasMap.containsKey("68") ? preguntasMap.get("68").valor.get(0) : "");

        // The child branch is chosen only by whether "69" is present. When it is, "70" to "74" are
        // read below without null checks, so they must all be present too.
        String variedadNino = (preguntasMap.containsKey("69") ? preguntasMap.get("69").valor.get(0) : null);
        String omitioNino = (preguntasMap.containsKey("70") ? preguntasMap.get("70").valor.get(0) : null);
        String menosNino = (preguntasMap.containsKey("71") ? preguntasMap.get("71").valor.get(0) : null);
        String faltaNino = (preguntasMap.containsKey("72") ? preguntasMap.get("72").valor.get(0) : null);
        String hambreNino = (preguntasMap.containsKey("73") ? preguntasMap.get("73").valor.get(0) : null);
        String ayunoNino = (preguntasMap.containsKey("74") ? preguntasMap.get("74").valor.get(0) : null);


        int afirmativas = 0;
        if (variedad.equalsIgnoreCase("206")) {
            afirmativas++;
        }
        if (omitio.equalsIgnoreCase("208")) {
            afirmativas++;
        }
        if (menos.equalsIgnoreCase("210")) {
            afirmativas++;
        }
        if (falta.equalsIgnoreCase("212")) {
            afirmativas++;
        }
        if (hambre.equalsIgnoreCase("214")) {
            afirmativas++;
        }
        if (ayuno.equalsIgnoreCase("216")) {
            afirmativas++;
        }

        // With children there are 12 possible affirmatives: 0 gives "Seguridad alimentaria", 1 to
        // 3 "leve", 4 to 7 "moderada", and 8 or more "severa". The member counts as lacking from 4
        // up. Example: 3 affirmatives give "leve" and no lack.
        if (variedadNino != null) {
            if (variedadNino.equalsIgnoreCase("218")) {
                afirmativas++;
            }
            if (omitioNino.equalsIgnoreCase("220")) {
                afirmativas++;
            }
            if (menosNino.equalsIgnoreCase("222")) {
                afirmativas++;
            }
            if (faltaNino.equalsIgnoreCase("224")) {
                afirmativas++;
            }
            if (hambreNino.equalsIgnoreCase("226")) {
                afirmativas++;
            }
            if (ayunoNino.equalsIgnoreCase("228")) {
                afirmativas++;
            }
            if (afirmativas < 4) {
                carencia.gradoCarencia = afirmativas == 0 ? "Seguridad alimentaria" : "Inseguridad alimentaria leve";
            } else if (afirmativas < 8) {
                carencia.gradoCarencia = "Inseguridad alimentaria moderada";
            } else {
                carencia.gradoCarencia = "Inseguridad alimentaria severa";
            }
            carencia.carente = afirmativas > 3;
        } else {
            // Adults only, with at most 6 affirmatives: 0 gives "Seguridad alimentaria", 1 to 2
            // "leve", 3 to 4 "moderada", and 5 or 6 "severa". A lack starts at 3, so 3 adult
            // affirmatives mean "moderada" and carente true.
            if (afirmativas < 3) {
                carencia.gradoCarencia = afirmativas == 0 ? "Seguridad alimentaria" : "Inseguridad alimentaria leve";
            } else if (afirmativas < 5) {
                carencia.gradoCarencia = "Inseguridad alimentaria moderada";
            } else {
                carencia.gradoCarencia = "Inseguridad alimentaria severa";
            }
            carencia.carente = afirmativas > 2;
        }
        return carencia;
    }

    /**
     * For each of questions "187" to "193", the first answer adds 1 to exactly one of three
     * tallies or to none. nss, nsi and nsn then compete, and missing questions add nothing.
     */
    private short calcularSeguridadPublica(HashMap<String, Pregunta> preguntasMap) {
        int pscasa, pstrabajo, pscalle, psescuela, psmercado, pstransporte, psparque, nss, picasa, pitrabajo, picalle, piescuela, pimercado, pitransporte, piparque, nsi, pncasa, pntrabajo, pncalle, pnescuela, pnmercado, pntransporte, pnparque, nsn;

        pscasa = (preguntasMap.get("187") != null) ? (preguntasMap.get("187").valor.get(0).equals("962") ? 1 : 0) : 0;
        pstrabajo = (preguntasMap.get("188") != null) ? (preguntasMap.get("188").valor.get(0).equals("965") ? 1 : 0) : 0;
        pscalle = (preguntasMap.get("189") != null) ? (preguntasMap.get("189").valor.get(0).equals("968") ? 1 : 0) : 0;
        psescuela = (preguntasMap.get("190") != null) ? (preguntasMap.get("190").valor.get(0).equals("971") ? 1 : 0) : 0;
        psmercado = (preguntasMap.get("191") != null) ? (preguntasMap.get("191").valor.get(0).equals("974") ? 1 : 0) : 0;
        pstransporte = (preguntasMap.get("192") != null) ? (preguntasMap.get("192").valor.get(0).equals("977") ? 1 : 0) : 0;
        psparque = (preguntasMap.get("193") != null) ? (preguntasMap.get("193").valor.get(0).equals("980") ? 1 : 0) : 0;

        nss = pscasa + pstrabajo + pscalle + psescuela + psmercado + pstransporte + psparque;

        picasa = (preguntasMap.get("187") != null) ? (preguntasMap.get("187").valor.get(0).equals("963") ? 1 : 0) : 0;
        pitrabajo = (preguntasMap.get("188") != null) ? (preguntasMap.get("188").valor.get(0).equals("966") ? 1 : 0) : 0;
        picalle = (preguntasMap.get("189") != null) ? (preguntasMap.get("189").valor.get(0).equals("969") ? 1 : 0) : 0;
        piescuela = (preguntasMap.get("190") != null) ? (preguntasMap.get("190").valor.get(0).equals("972") ? 1 : 0) : 0;
        pimercado = (preguntasMap.get("191") != null) ? (preguntasMap.get("191").valor.get(0).equals("975") ? 1 : 0) : 0;
        pitransporte = (preguntasMap.get("192") != null) ? (preguntasMap.get("192").valor.get(0).equals("978") ? 1 : 0) : 0;
        piparque = (preguntasMap.get("193") != null) ? (preguntasMap.get("193").valor.get(0).equals("981") ? 1 : 0) : 0;

        nsi = picasa + pitrabajo + picalle + piescuela + pimercado + pitransporte + piparque;

        pncasa = (preguntasMap.get("187") != null) ? (preguntasMap.get("187").valor.get(0).equals("964") ? 1 : 0) : 0;
        pntrabajo = (preguntasMap.get("188") != null) ? (preguntasMap.get("188").valor.get(0).equals("967") ? 1 : 0) : 0;
        pncalle = (preguntasMap.get("189") != null) ? (preguntasMap.get("189").valor.get(0).equals("970") ? 1 : 0) : 0;
        pnescuela = (preguntasMap.get("190") != null) ? (preguntasMap.get("190").valor.get(0).equals("973") ? 1 : 0) : 0;
        pnmercado = (preguntasMap.get("191") != null) ? (preguntasMap.get("191").valor.get(0).equals("976") ? 1 : 0) : 0;
        pntransporte = (preguntasMap.get("192") != null) ? (preguntasMap.get("192").valor.get(0).equals("979") ? 1 : 0) : 0;
        pnparque = (preguntasMap.get("193") != null) ? (preguntasMap.get("193").valor.get(0).equals("982") ? 1 : 0) : 0;
        nsn = pncasa + pntrabajo + pncalle + pnescuela + pnmercado + pntransporte + pnparque;

        // Returns 1 only when nsi is strictly largest and 3 only when nss is strictly largest; nsn
        // largest and every tie at the top give 2. Examples: all tallies 0 (nothing answered)
        // gives 2; nss=3, nsi=2, nsn=2 gives 3; nss=2, nsi=2, nsn=1 gives 2.
        if (nsi > nss && nsi > nsn) {
            return 1;
        } else if ((nsn > nsi && nsn > nss) || (nsn == nss && nsn > nsi) || (nsn == nsi && nsn > nss)
                || (nsn == nsi && nsn == nss && nsi == nss) || (nss == nsi && nss > nsn)) {
            return 2;
        } else if (nss > nsi && nss > nsn) {
            return 3;
        } else {
            return 0;
        }
    }

    /**
     * Reads only question "193": "982" gives 1, "981" gives 2, "980" gives 3, and a missing or
     * other answer gives 0. The same codes feed the nsn, nsi and nss tallies of
     * calcularSeguridadPublica.
     */
    private short calcularSeguridadParque(HashMap<String, Pregunta> preguntasMap) {
        Pregunta preguntaParque = preguntasMap.get("193");

        if (preguntaParque == null) {
            return 0;
        } else {
            switch (preguntaParque.valor.get(0)) {
                case "982":
                    return 1;
                case "981":
                    return 2;
                case "980":
                    return 3;
                default:
                    return 0;
            }
        }
    }

    /**
     * Six questions ("167" to "172") each have a three-code set counted in nss, a three-code set
     * counted in nsi and one code counted in nsn. The same ranking as calcularSeguridadPublica
     * turns the tallies into 1, 2 or 3.
     */
    private short calcularConfianzaInstituciones(HashMap<String, Pregunta> preguntasMap) {

        ArrayList<String> policiaS = new ArrayList<>();
        Collections.addAll(policiaS, "852", "853", "854");
        ArrayList<String> vecinosS = new ArrayList<>();
        Collections.addAll(vecinosS, "859", "860", "861");
        ArrayList<String> lideresS = new ArrayList<>();
        Collections.addAll(lideresS, "866", "867", "868");
        ArrayList<String> maestrosS = new ArrayList<>();
        Collections.addAll(maestrosS, "873", "874", "875");
        ArrayList<String> funcionariosS = new ArrayList<>();
        Collections.addAll(funcionariosS, "880", "881", "882");
        ArrayList<String> funcionariosSe = new ArrayList<>();
        Collections.addAll(funcionariosSe, "887", "888", "889");

        int pcpolicia = (preguntasMap.get("167") == null ? 0 : (policiaS.contains(preguntasMap.get("167").valor.get(0))) ? 1 : 0);
        int pcvecinos = (preguntasMap.get("168") == null ? 0 : (vecinosS.contains(preguntasMap.get("168").valor.get(0))) ? 1 : 0);
        int pclideres = (preguntasMap.get("169") == null ? 0 : (lideresS.contains(preguntasMap.get("169").valor.get(0))) ? 1 : 0);
        int pcmaestros = (preguntasMap.get("170") == null ? 0 : (maestrosS.contains(preguntasMap.get("170").valor.get(0))) ? 1 : 0);
        int pcfuncionariosm = (preguntasMap.get("171") == null ? 0 : (funcionariosS.contains(preguntasMap.get("171").valor.get(0))) ? 1 : 0);
        int pcfuncionariose = (preguntasMap.get("172") == null ? 0 : (funcionariosSe.contains(preguntasMap.get("172").valor.get(0))) ? 1 : 0);

        int nss = pcpolicia + pcvecinos + pclideres + pcmaestros + pcfuncionariosm + pcfuncionariose;

        ArrayList<String> policiaD = new ArrayList<>();
        Collections.addAll(policiaD, "849", "850", "851");
        ArrayList<String> vecinosD = new ArrayList<>();
        Collections.addAll(vecinosD, "856", "857", "858");
        ArrayList<String> lideresD = new ArrayList<>();
        Collections.addAll(lideresD, "863", "864", "865");
        ArrayList<String> maestrosD = new ArrayList<>();
        Collections.addAll(maestrosD, "870", "871", "872");
        ArrayList<String> funcionariosM = new ArrayList<>();
        Collections.addAll(funcionariosM, "877", "878", "879");
        ArrayList<String> funcionariosSD = new ArrayList<>();
        Collections.addAll(funcionariosSD, "884", "885", "886");

        int pdpolicia = (preguntasMap.get("167") == null ? 0 : (policiaD.contains(preguntasMap.get("167").valor.get(0))) ? 1 : 0);
        int pdvecinos = (preguntasMap.get("168") == null ? 0 : (vecinosD.contains(preguntasMap.get("168").valor.get(0))) ? 1 : 0);
        int pdlideres = (preguntasMap.get("169") == null ? 0 : (lideresD.contains(preguntasMap.get("169").valor.get(0))) ? 1 : 0);
        int pdmaestros = (preguntasMap.get("170") == null ? 0 : (maestrosD.contains(preguntasMap.get("170").valor.get(0))) ? 1 : 0);
        int pdfuncionariosm = (preguntasMap.get("171") == null ? 0 : (funcionariosM.contains(preguntasMap.get("171").valor.get(0))) ? 1 : 0);
        int pdfuncionariose = (preguntasMap.get("172") == null ? 0 : (funcionariosSD.contains(preguntasMap.get("172").valor.get(0))) ? 1 : 0);

        int nsi = pdpolicia + pdvecinos + pdlideres + pdmaestros + pdfuncionariosm + pdfuncionariose;

        int pnpolicia = (preguntasMap.get("167") == null ? 0 : (preguntasMap.get("167").valor.get(0).equals("855")) ? 1 : 0);
        int pnvecinos = (preguntasMap.get("168") == null ? 0 : (preguntasMap.get("168").valor.get(0).equals("862")) ? 1 : 0);
        int pnlideres = (preguntasMap.get("169") == null ? 0 : (preguntasMap.get("169").valor.get(0).equals("869")) ? 1 : 0);
        int pnmaestros = (preguntasMap.get("170") == null ? 0 : (preguntasMap.get("170").valor.get(0).equals("876")) ? 1 : 0);
        int pnfuncionariosm = (preguntasMap.get("171") == null ? 0 : (preguntasMap.get("171").valor.get(0).equals("883")) ? 1 : 0);
        int pnfuncionariose = (preguntasMap.get("172") == null ? 0 : (preguntasMap.get("172").valor.get(0).equals("890")) ? 1 : 0);

        int nsn = pnpolicia + pnvecinos + pnlideres + pnmaestros + pnfuncionariosm + pnfuncionariose;


        // Same ranking rule: nsi strictly largest gives 1, nss strictly largest gives 3, and
        // anything else reached here, including ties, gives 2.
        if (nsi > nss && nsi > nsn) {
            return 1;
        } else if ((nsn > nsi && nsn > nss) || (nsn == nss && nsn > nsi) || nsn == nsi && nsn > nss || nss == nsi && nss == nsn && nsi == nsn || nss == nsi && nss > nsn) {
            return 2;
        } else if (nss > nsi && nss > nsn) {
            return 3;
        } else {
            return 0;
        }
    }

    /**
     * Reuses the "169" codes from calcularConfianzaInstituciones on their own, so each tally is 0
     * or 1. "866" to "868" give 3, "863" to "865" give 1, and "869", another code or a missing
     * question leaves nss and nsi at 0, which gives 2.
     */
    private short calcularConfianzaLideres(HashMap<String, Pregunta> preguntasMap) {
        ArrayList<String> lideresS = new ArrayList<>();
        Collections.addAll(lideresS, "866", "867", "868");

        int nss = (preguntasMap.get("169") == null ? 0 : (lideresS.contains(preguntasMap.get("169").valor.get(0))) ? 1 : 0);

        ArrayList<String> lideresI = new ArrayList<>();
        Collections.addAll(lideresI, "863", "864", "865");

        int nsi = (preguntasMap.get("169") == null ? 0 : (lideresI.contains(preguntasMap.get("169").valor.get(0))) ? 1 : 0);

        int nsn = (preguntasMap.get("169") == null ? 0 : (preguntasMap.get("169").valor.get(0).equals("869")) ? 1 : 0);

        if (nsi > nss && nsi > nsn) {
            return 1;
        } else if ((nsn > nsi && nsn > nss) || (nsn == nss && nsn > nsi) || nsn == nsi && nsn > nss || nss == nsi && nss == nsn && nsi == nsn || nss == nsi && nss > nsn) {
            return 2;
        } else if (nss > nsi && nss > nsn) {
            return 3;
        } else {
            return 0;
        }
    }

    /**
     * Three questions ("181" to "183"), each with one code per tally, ranked as in
     * calcularSeguridadPublica; with nothing answered all tallies are 0 and the result is 2.
     */
    private short calcularMovilidad(HashMap<String, Pregunta> preguntasMap) {
        int pmeducacion = preguntasMap.get("181") == null ? 0 : (preguntasMap.get("181").valor.get(0).equals("933") ? 1 : 0);
        int pmtrabajo = preguntasMap.get("182") == null ? 0 : (preguntasMap.get("182").valor.get(0).equals("936") ? 1 : 0);
        int pmpatrimonio = preguntasMap.get("183") == null ? 0 : (preguntasMap.get("183").valor.get(0).equals("940") ? 1 : 0);
        int nss = pmeducacion + pmtrabajo + pmpatrimonio;

        int pieducacion = preguntasMap.get("181") == null ? 0 : (preguntasMap.get("181").valor.get(0).equals("934") ? 1 : 0);
        int pitrabajo = preguntasMap.get("182") == null ? 0 : (preguntasMap.get("182").valor.get(0).equals("937") ? 1 : 0);
        int pipatrimonio = preguntasMap.get("183") == null ? 0 : (preguntasMap.get("183").valor.get(0).equals("941") ? 1 : 0);
        int nsi = pieducacion + pitrabajo + pipatrimonio;

        int pneducacion = preguntasMap.get("181") == null ? 0 : (preguntasMap.get("181").valor.get(0).equals("935") ? 1 : 0);
        int pntrabajo = preguntasMap.get("182") == null ? 0 : (preguntasMap.get("182").valor.get(0).equals("939") ? 1 : 0);
        int pnpatrimonio = preguntasMap.get("183") == null ? 0 : (preguntasMap.get("183").valor.get(0).equals("943") ? 1 : 0);
        int nsn = pneducacion + pntrabajo + pnpatrimonio;


        if (nsi > nss && nsi > nsn) {
            return 1;
        } else if ((nsn > nsi && nsn > nss) || (nsn == nss && nsn > nsi) || nsn == nsi && nsn > nss || nss == nsi && nss == nsn && nsi == nsn || nss == nsi && nss > nsn) {
            return 2;
        } else if (nss > nsi && nss > nsn) {
            return 3;
        } else {
            return 0;
        }
    }

    /**
     * Eight questions ("159" to "166") feed nsf, nsd and nsn through single codes or small code
     * sets. The ranking is the same but the names differ: nsd strictly largest gives 1 and nsf
     * strictly largest gives 3.
     */
    private short calcularRedesSociales(HashMap<String, Pregunta> preguntasMap) {
        ArrayList<String> urgencias = new ArrayList<>();
        Collections.addAll(urgencias, "819", "820", "821");
        ArrayList<String> dineros = new ArrayList<>();
        Collections.addAll(dineros, "824", "825", "826");
        ArrayList<String> unidos = new ArrayList<>();
        Collections.addAll(unidos, "836", "837");

        ArrayList<String> enfermedades = new ArrayList<>();
        Collections.addAll(enfermedades, "827", "828", "829", "831");

        int pfrurgencia = preguntasMap.get("159") == null ? 0 : (preguntasMap.get("159").valor.get(0).equals("817") ? 1 : 0);
        int pfrdinero = preguntasMap.get("160") == null ? 0 : (preguntasMap.get("160").valor.get(0).equals("822") ? 1 : 0);
        int pfrenfermedad = preguntasMap.get("161") == null ? 0 : (enfermedades.contains(preguntasMap.get("161").valor.get(0)) ? 1 : 0);
        int pfrunidos = preguntasMap.get("162") == null ? 0 : (preguntasMap.get("162").valor.get(0).equals("833") ? 1 : 0);
        int pfrmejoras = preguntasMap.get("163") == null ? 0 : (preguntasMap.get("163").valor.get(0).equals("838") ? 1 : 0);
        int pfrgrupos = preguntasMap.get("164") == null ? 0 : (preguntasMap.get("164").valor.get(0).equals("841") ? 1 : 0);
        int pfractividad = preguntasMap.get("165") == null ? 0 : (preguntasMap.get("165").valor.get(0).equals("844") ? 1 : 0);
        int pfrvandalismo = preguntasMap.get("166") == null ? 0 : (preguntasMap.get("166").valor.get(0).equals("847") ? 1 : 0);

        int nsf = pfrurgencia + pfrdinero + pfrenfermedad + pfrunidos + pfrmejoras + pfrgrupos + pfractividad + pfrvandalismo;

        int pdrurgencia = preguntasMap.get("159") == null ? 0 : (preguntasMap.get("159").valor.get(0).equals("818") ? 1 : 0);
        int pdrdinero = preguntasMap.get("160") == null ? 0 : (preguntasMap.get("160").valor.get(0).equals("823") ? 1 : 0);
        int pdrenfermedad = preguntasMap.get("161") == null ? 0 : (preguntasMap.get("161").valor.get(0).equals("830") ? 1 : 0);
        int pdrunidos = preguntasMap.get("162") == null ? 0 : (preguntasMap.get("162").valor.get(0).equals("835") ? 1 : 0);
        int pdrmejoras = preguntasMap.get("163") == null ? 0 : (preguntasMap.get("163").valor.get(0).equals("839") ? 1 : 0);
        int pdrgrupos = preguntasMap.get("164") == null ? 0 : (preguntasMap.get("164").valor.get(0).equals("842") ? 1 : 0);
        int pdractividad = preguntasMap.get("165") == null ? 0 : (preguntasMap.get("165").valor.get(0).equals("845") ? 1 : 0);
        int pdrvandalismo = preguntasMap.get("166") == null ? 0 : (preguntasMap.get("166").valor.get(0).equals("846") ? 1 : 0);

        int nsd = pdrurgencia + pdrdinero + pdrenfermedad + pdrunidos + pdrmejoras + pdrgrupos + pdractividad + pdrvandalismo;

        int pnrurgencia = preguntasMap.get("159") == null ? 0 : (urgencias.contains(preguntasMap.get("159").valor.get(0)) ? 1 : 0);
        int pnrdinero = preguntasMap.get("160") == null ? 0 : (dineros.contains(preguntasMap.get("160").valor.get(0)) ? 1 : 0);
        int pnrenfermedad = preguntasMap.get("161") == null ? 0 : (preguntasMap.get("161").valor.get(0).equals("832") ? 1 : 0);
        int pnrunidos = preguntasMap.get("162") == null ? 0 : (unidos.contains(preguntasMap.get("162").valor.get(0)) ? 1 : 0);
        int pnrmejoras = preguntasMap.get("163") == null ? 0 : (preguntasMap.get("163").valor.get(0).equals("840") ? 1 : 0);
        int pnrgrupos = preguntasMap.get("164") == null ? 0 : (preguntasMap.get("164").valor.get(0).equals("843") ? 1 : 0);
        // Question "165" has no nsn term, so its answer only ever adds to nsf or nsd.
        int pnrvandalismo = preguntasMap.get("166") == null ? 0 : (preguntasMap.get("166").valor.get(0).equals("848") ? 1 : 0);

        int nsn = pnrurgencia + pnrdinero + pnrenfermedad + pnrunidos + pnrmejoras + pnrgrupos + pnrvandalismo;

        if (nsd > nsf && nsd > nsn) {
            return 1;
        } else if ((nsn > nsd && nsn > nsf) || (nsn == nsf && nsn > nsd) || nsn == nsd && nsn > nsf || nsn == nsd && nsn == nsf && nsd == nsf || nsf == nsd && nsf > nsn) {
            return 2;
        } else if (nsf > nsd && nsf > nsn) {
            return 3;
        } else {
            return 0;
        }
    }

    /**
     * Counts how many of the five scores equal 3 (nsf), 1 (nsd) or 2 (nsn), then ranks as in
     * calcularRedesSociales. Example: redes 3, seguridad 2, satis 3, oportu 1, confia 2 give
     * nsf=2, nsd=1 and nsn=2; nsn ties nsf above nsd, so the result is 2. A score of 0 adds to no
     * tally.
     */
    private short calcularTejido(int redes, int seguridad, int satis, int oportu, int confia) {
        int pgaredes = (redes == 3 ? 1 : 0);
        int pgaseguridad = (seguridad == 3 ? 1 : 0);
        int pgasatis = (satis == 3 ? 1 : 0);
        int pgaoportu = (oportu == 3 ? 1 : 0);
        int pgaconfia = (confia == 3 ? 1 : 0);

        int nsf = pgaredes + pgaseguridad + pgasatis + pgaoportu + pgaconfia;

        int pdgaredes = (redes == 1 ? 1 : 0);
        int pdgaseguridad = (seguridad == 1 ? 1 : 0);
        int pdgasatis = (satis == 1 ? 1 : 0);
        int pdgaoportu = (oportu == 1 ? 1 : 0);
        int pdgaconfia = (confia == 1 ? 1 : 0);

        int nsd = pdgaredes + pdgaseguridad + pdgasatis + pdgaoportu + pdgaconfia;

        int pngaredes = (redes == 2 ? 1 : 0);
        int pngaseguridad = (seguridad == 2 ? 1 : 0);
        int pngasatis = (satis == 2 ? 1 : 0);
        int pngaoportu = (oportu == 2 ? 1 : 0);
        int pngaconfia = (confia == 2 ? 1 : 0);

        int nsn = pngaredes + pngaseguridad + pngasatis + pngaoportu + pngaconfia;

        if (nsd > nsf && nsd > nsn) {
            return 1;
        } else if ((nsn > nsd && nsn > nsf) || (nsn == nsf && nsn > nsd) || nsn == nsd && nsn > nsf || nsn == nsd && nsn == nsf && nsd == nsf || nsf == nsd && nsf > nsn) {
            return 2;
        } else if (nsf > nsd && nsf > nsn) {
            return 3;
        } else {
            return 0;
        }
    }

    /**
     * Twelve questions ("145" to "156") each have a three-code set for nss, a six-code set for nsi
     * and a two-code set for nsn. These give tallies of 0 to 12, ranked exactly as in
     * calcularSeguridadPublica.
     */
    private short calcularSatisfaccion(HashMap<String, Pregunta> preguntasMap) {
        ArrayList<String> economicasS = new ArrayList<>();
        Collections.addAll(economicasS, "687", "688", "689");
        ArrayList<String> saludS = new ArrayList<>();
        Collections.addAll(saludS, "698", "699", "700");
        ArrayList<String> alimentacionS = new ArrayList<>();
        Collections.addAll(alimentacionS, "709", "710", "711");
        ArrayList<String> logrosS = new ArrayList<>();
        Collections.addAll(logrosS, "720", "721", "722");
        ArrayList<String> relacionesS = new ArrayList<>();
        Collections.addAll(relacionesS, "731", "732", "733");
        ArrayList<String> seguridadS = new ArrayList<>();
        Collections.addAll(seguridadS, "742", "743", "744");
        ArrayList<String> parteS = new ArrayList<>();
        Collections.addAll(parteS, "753", "754", "755");
        ArrayList<String> tiempoS = new ArrayList<>();
        Collections.addAll(tiempoS, "764", "765", "766");
        ArrayList<String> trabajoS = new ArrayList<>();
        Collections.addAll(trabajoS, "775", "776", "777");
        ArrayList<String> viviendaS = new ArrayList<>();
        Collections.addAll(viviendaS, "787", "788", "789");
        ArrayList<String> educacionS = new ArrayList<>();
        Collections.addAll(educacionS, "798", "799", "800");
        ArrayList<String> familiaS = new ArrayList<>();
        Collections.addAll(familiaS, "809", "810", "811");

        int pseconomica = preguntasMap.get("145") == null ? 0 : (economicasS.contains(preguntasMap.get("145").valor.get(0)) ? 1 : 0);
        int pssalud = preguntasMap.get("146") == null ? 0 : (saludS.contains(preguntasMap.get("146").valor.get(0)) ? 1 : 0);
        int psalimentacion = preguntasMap.get("147") == null ? 0 : (alimentacionS.contains(preguntasMap.get("147").valor.get(0)) ? 1 : 0);
        int pslogros = preguntasMap.get("148") == null ? 0 : (logrosS.contains(preguntasMap.get("148").valor.get(0)) ? 1 : 0);
        int psrelaciones = preguntasMap.get("149") == null ? 0 : (relacionesS.contains(preguntasMap.get("149").valor.get(0)) ? 1 : 0);
        int psseguridad = preguntasMap.get("150") == null ? 0 : (seguridadS.contains(preguntasMap.get("150").valor.get(0)) ? 1 : 0);
        int psparte = preguntasMap.get("151") == null ? 0 : (parteS.contains(preguntasMap.get("151").valor.get(0)) ? 1 : 0);
        int pstiempo = preguntasMap.get("152") == null ? 0 : (tiempoS.contains(preguntasMap.get("152").valor.get(0)) ? 1 : 0);
        int pstrabajo = preguntasMap.get("153") == null ? 0 : (trabajoS.contains(preguntasMap.get("153").valor.get(0)) ? 1 : 0);
        int psvivienda = preguntasMap.get("154") == null ? 0 : (viviendaS.contains(preguntasMap.get("154").valor.get(0)) ? 1 : 0);
        int pseducacion = preguntasMap.get("155") == null ? 0 : (educacionS.contains(preguntasMap.get("155").valor.get(0)) ? 1 : 0);
        int psfamilia = preguntasMap.get("156") == null ? 0 : (familiaS.contains(preguntasMap.get("156").valor.get(0)) ? 1 : 0);

        int nss = pseconomica + pssalud + psalimentacion + pslogros + psrelaciones + psseguridad + psparte + pstiempo + pstrabajo + psvivienda + pseducacion + psfamilia;

        ArrayList<String> economicasD = new ArrayList<>();
        Collections.addAll(economicasD, "679", "680", "681", "682", "683", "684");
        ArrayList<String> saludD = new ArrayList<>();
        Collections.addAll(saludD, "690", "691", "692", "693", "694", "695");
        ArrayList<String> alimentacionD = new ArrayList<>();
        Collections.addAll(alimentacionD, "701", "702", "703", "704", "705", "706");
        ArrayList<String> logrosD = new ArrayList<>();
        Collections.addAll(logrosD, "712", "713", "714", "715", "716", "717");
        ArrayList<String> relacionesD = new ArrayList<>();
        Collections.addAll(relacionesD, "723", "724", "725", "726", "727", "728");
        ArrayList<String> seguridadD = new ArrayList<>();
        Collections.addAll(seguridadD, "734", "735", "736", "737", "738", "739");
        ArrayList<String> parteD = new ArrayList<>();
        Collections.addAll(parteD, "745", "746", "747", "748", "749", "750");
        ArrayList<String> tiempoD = new ArrayList<>();
        Collections.addAll(tiempoD, "756", "757", "758", "759", "760", "761");
        ArrayList<String> trabajoD = new ArrayList<>();
        Collections.addAll(trabajoD, "767", "768", "769", "770", "771", "772");
        ArrayList<String> viviendaD = new ArrayList<>();
        Collections.addAll(viviendaD, "779", "780", "781", "782", "783", "784");
        ArrayList<String> educacionD = new ArrayList<>();
        Collections.addAll(educacionD, "790", "791", "792", "793", "794", "795");
        ArrayList<String> familiaD = new ArrayList<>();
        Collections.addAll(familiaD, "801", "802", "803", "804", "805", "806");


        int pieconomica = preguntasMap.get("145") == null ? 0 : (economicasD.contains(preguntasMap.get("145").valor.get(0)) ? 1 : 0);
        int pisalud = preguntasMap.get("146") == null ? 0 : (saludD.contains(preguntasMap.get("146").valor.get(0)) ? 1 : 0);
        int pialimentacion = preguntasMap.get("147") == null ? 0 : (alimentacionD.contains(preguntasMap.get("147").valor.get(0)) ? 1 : 0);
        int pilogros = preguntasMap.get("148") == null ? 0 : (logrosD.contains(preguntasMap.get("148").valor.get(0)) ? 1 : 0);
        int pirelaciones = preguntasMap.get("149") == null ? 0 : (relacionesD.contains(preguntasMap.get("149").valor.get(0)) ? 1 : 0);
        int piseguridad = preguntasMap.get("150") == null ? 0 : (seguridadD.contains(preguntasMap.get("150").valor.get(0)) ? 1 : 0);
        int piparte = preguntasMap.get("151") == null ? 0 : (parteD.contains(preguntasMap.get("151").valor.get(0)) ? 1 : 0);
        int pitiempo = preguntasMap.get("152") == null ? 0 : (tiempoD.contains(preguntasMap.get("152").valor.get(0)) ? 1 : 0);
        int pitrabajo = preguntasMap.get("153") == null ? 0 : (trabajoD.contains(preguntasMap.get("153").valor.get(0)) ? 1 : 0);
        int pivivienda = preguntasMap.get("154") == null ? 0 : (viviendaD.contains(preguntasMap.get("154").valor.get(0)) ? 1 : 0);
        int pieducacion = preguntasMap.get("155") == null ? 0 : (educacionD.contains(preguntasMap.get("155").valor.get(0)) ? 1 : 0);
        int pifamilia = preguntasMap.get("156") == null ? 0 : (familiaD.contains(preguntasMap.get("156").valor.get(0)) ? 1 : 0);

        int nsi = pieconomica + pisalud + pialimentacion + pilogros + pirelaciones + piseguridad + piparte + pitiempo + pitrabajo + pivivienda + pieducacion + pifamilia;

        ArrayList<String> economicasN = new ArrayList<>();
        Collections.addAll(economicasN, "685", "686");
        ArrayList<String> saludN = new ArrayList<>();
        Collections.addAll(saludN, "696", "697");
        ArrayList<String> alimentacionN = new ArrayList<>();
        Collections.addAll(alimentacionN, "707", "708");
        ArrayList<String> logrosN = new ArrayList<>();
        Collections.addAll(logrosN, "718", "719");
        ArrayList<String> relacionesN = new ArrayList<>();
        Collections.addAll(relacionesN, "729", "730");
        ArrayList<String> seguridadN = new ArrayList<>();
        Collections.addAll(seguridadN, "740", "741");
        ArrayList<String> parteN = new ArrayList<>();
        Collections.addAll(parteN, "751", "752");
        ArrayList<String> tiempoN = new ArrayList<>();
        Collections.addAll(tiempoN, "762", "763");
        ArrayList<String> trabajoN = new ArrayList<>();
        Collections.addAll(trabajoN, "773", "774");
        ArrayList<String> viviendaN = new ArrayList<>();
        Collections.addAll(viviendaN, "785", "786");
        ArrayList<String> educacionN = new ArrayList<>();
        Collections.addAll(educacionN, "796", "797");
        ArrayList<String> familiaN = new ArrayList<>();
        Collections.addAll(familiaN, "807", "808");


        int pneconomica = preguntasMap.get("145") == null ? 0 : (economicasN.contains(preguntasMap.get("145").valor.get(0)) ? 1 : 0);
        int pnsalud = preguntasMap.get("146") == null ? 0 : (saludN.contains(preguntasMap.get("146").valor.get(0)) ? 1 : 0);
        int pnalimentacion = preguntasMap.get("147") == null ? 0 : (alimentacionN.contains(preguntasMap.get("147").valor.get(0)) ? 1 : 0);
        int pnlogros = preguntasMap.get("148") == null ? 0 : (logrosN.contains(preguntasMap.get("148").valor.get(0)) ? 1 : 0);
        int pnrelaciones = preguntasMap.get("149") == null ? 0 : (relacionesN.contains(preguntasMap.get("149").valor.get(0)) ? 1 : 0);
        int pnseguridad = preguntasMap.get("150") == null ? 0 : (seguridadN.contains(preguntasMap.get("150").valor.get(0)) ? 1 : 0);
        int pnparte = preguntasMap.get("151") == null ? 0 : (parteN.contains(preguntasMap.get("151").valor.get(0)) ? 1 : 0);
        int pntiempo = preguntasMap.get("152") == null ? 0 : (tiempoN.contains(preguntasMap.get("152").valor.get(0)) ? 1 : 0);
        int pntrabajo = preguntasMap.get("153") == null ? 0 : (trabajoN.contains(preguntasMap.get("153").valor.get(0)) ? 1 : 0);
        int pnvivienda = preguntasMap.get("154") == null ? 0 : (viviendaN.contains(preguntasMap.get("154").valor.get(0)) ? 1 : 0);
        int pneducacion = preguntasMap.get("155") == null ? 0 : (educacionN.contains(preguntasMap.get("155").valor.get(0)) ? 1 : 0);
        int pnfamilia = preguntasMap.get("156") == null ? 0 : (familiaN.contains(preguntasMap.get("156").valor.get(0)) ? 1 : 0);

        int nsn = pneconomica + pnsalud + pnalimentacion + pnlogros + pnrelaciones + pnseguridad + pnparte + pntiempo + pntrabajo + pnvivienda + pneducacion + pnfamilia;

        if (nsi > nss && nsi > nsn) {
            return 1;
        } else if ((nsn > nsi && nsn > nss) || (nsn == nss && nsn > nsi) || nsn == nsi && nsn > nss || nss == nsi && nss == nsn && nsi == nsn || nss == nsi && nss > nsn) {
            return 2;
        } else if (nss > nsi && nss > nsn) {
            return 3;
        } else {
            return 0;
        }
    }


    /**
     * Ownership is true only for "119" answers "448", "449" and "450"; any other answer, or a
     * missing question, gives false.
     */
    private boolean calcularPropiedad(HashMap<String, Pregunta> preguntasMap) {
        Pregunta preguntaPropiedad = preguntasMap.get("119");
        if (preguntaPropiedad == null) {
            return false;
        }
        switch (preguntaPropiedad.valor.get(0)) {
            case "448":
                return true;

            case "449":
                return true;

            case "450":
                return true;

            case "451":
                return false;

            case "452":
                return false;

            case "453":
                return false;

            default:
                return false;
        }
    }

    /**
     * Estimates per-capita income from a log-linear score. Household indicators come from the
     * first iteration's answers and member counts from every answer map. asentamiento "21" selects
     * one coefficient set and any other value the other. Each member's map must hold a numeric
     * "997".
     */
    private double calcularIngresos(HashMap<Integer, HashMap<String, Pregunta>> preguntas, String asentamiento, double indice) {
        Pregunta tipoRemesa = preguntas.get(0).get("79");
        Pregunta comidasParcialesAdulto = preguntas.get(0).get("64");
        Pregunta comidasAdulto = preguntas.get(0).get("68");
        Pregunta bienes = preguntas.get(0).get("117");
        Pregunta tipoEscusado = preguntas.get(0).get("113");
        Pregunta numCuartos = preguntas.get(0).get("51");
        Pregunta tipoCasa = preguntas.get(0).get("119");
        Pregunta tipoPiso = preguntas.get(0).get("44");
        Pregunta jefeIndependiente = preguntas.get(0).get("92");

        ArrayList<String> combustiblesNaturales = new ArrayList<>();
        Collections.addAll(combustiblesNaturales, "177", "178");
        ArrayList<String> tiposCasaPropia = new ArrayList<>();
        Collections.addAll(tiposCasaPropia, "448", "449", "450");

        // The food indicators reuse the answer codes that calcularCarenciaAlimentaria counts for
        // "64" and "68".
        int remesa = tipoRemesa == null ? 0 : (tipoRemesa.valor.get(0).equals("247") ? 1 : 0);
        int omitioComidasAdulto = comidasParcialesAdulto == null ? 0 : (comidasParcialesAdulto.valor.get(0).equals("208") ? 1 : 0);
        int omitioDiasAdulto = comidasAdulto == null ? 0 : (comidasAdulto.valor.get(0).equals("216") ? 1 : 0);
        // Capped at 1, so a household that both skipped meals and went whole days without food
        // scores the same as one that did only one of these.
        int segregacionAlimentariaAdulto = Math.min(omitioComidasAdulto + omitioDiasAdulto, 1);
        // Each good starts as missing (1) and is cleared when its code appears anywhere in the
        // multi-valued "117" answer; a missing "117" leaves all six at 1.
        int sinHorno = 1;
        int sinCompu = 1;
        int sinDvd = 1;
        int sinVehiculo = 1;
        int sinTelefono = 1;
        int sinRefri = 1;

        if (bienes != null) {
            for (String b : bienes.valor) {
                switch (b) {
                    case "428":
                        sinHorno = 0;
                        break;
                    case "429":
                        sinCompu = 0;
                        break;
                    case "425":
                        sinDvd = 0;
                        break;
                    case "426":
                        sinVehiculo = 0;
                        break;
                    case "427":
                        sinTelefono = 0;
                        break;
                    case "423":
                        sinRefri = 0;
                        break;
                }
            }
        }
        int tieneDesague = tipoEscusado == null ? 0 : (tipoEscusado.valor.get(0).equals("404") ? 1 : 0);
        int usaCombustibleNatural = preguntas.get(0).get("57") == null ? 0 : (combustiblesNaturales.contains(preguntas.get(0).get("57").valor.get(0)) ? 1 : 0);
        // A missing room question gives 0 rooms here, whereas calcularCarenciaHacinamiento reads
        // "141" and throws when that is missing.
        int totalCuartos = numCuartos == null ? 0 : parseInt(numCuartos.valor.get(0));
        int esCasaRentada = tipoCasa == null ? 0 : (tipoCasa.valor.get(0).equals("451") ? 1 : 0);
        int esCasaPropia = tipoCasa == null ? 0 : (tiposCasaPropia.contains(tipoCasa.valor.get(0)) ? 1 : 0);
        int pisoRecubierto = tipoPiso == null ? 0 : (tipoPiso.valor.get(0).equals("132") ? 1 : 0);
        int pisoFirme = tipoPiso == null ? 0 : (tipoPiso.valor.get(0).equals("131") ? 1 : 0);
        int numJefeIndependiente = jefeIndependiente == null ? 0 : (jefeIndependiente.valor.get(0).equals("328") ? 1 : 0);

        int numIndependientes = 0;
        int numSubordinados = 0;
        int numRecibieronPago = 0;
        int numAseguradosSocialmente = 0;
        int numAseguradosPopularmente = 0;
        int numMujeresEntre15Y49 = 0;
        float numP = 0;
        float numQ = 0;
        int escolaridad = 0;

        int numIntegrante = 1;
        // Visits every member's map once. numIntegrante counts the maps in the HashMap's iteration
        // order, and only the first two maps visited add to escolaridad.
        for (HashMap<String, Pregunta> preguntasMap : preguntas.values()) {
            Pregunta trabajoIndependiente = preguntasMap.get("92");
            Pregunta subordinado = preguntasMap.get("91");
            Pregunta recibePago = preguntasMap.get("93");
            Pregunta seguroIncapacidad = preguntasMap.get("34");
            Pregunta seguroPopular = preguntasMap.get("38");
            Pregunta sexo = preguntasMap.get("998");
            Pregunta nivelEducativo = preguntasMap.get("130");
            Pregunta gradoEducativo = preguntasMap.get("131");
            int edad = parseInt(preguntasMap.get("997").valor.get(0));
            // Subordinates and self-employed count only from age 12, while numRecibieronPago
            // counts subordinates paid with "332" only under age 12.
            numSubordinados += subordinado == null ? 0 : (subordinado.valor.get(0).equals("325") && edad >= 12 ? 1 : 0);
            numIndependientes += trabajoIndependiente == null ? 0 : (trabajoIndependiente.valor.get(0).equals("328") && edad >= 12 ? 1 : 0);
            numAseguradosSocialmente += seguroIncapacidad == null ? 0 : (seguroIncapacidad.valor.contains("85") ? 1 : 0);
            numAseguradosPopularmente += seguroPopular == null ? 0 : (seguroPopular.valor.get(0).equals("107") ? 1 : 0);
            numRecibieronPago += (subordinado == null || recibePago == null) ? 0 : ((subordinado.valor.get(0).equals("325") && recibePago.valor.get(0).equals("332") && edad < 12) ? 1 : 0);
            numMujeresEntre15Y49 += sexo == null ? 0 : (edad >= 15 && edad <= 49 && sexo.valor.get(0).equals("2") ? 1 : 0);
            // Each member adds 1 to exactly one of numQ (ages 16 to 64) or numP (all others),
            // which gives the dependency ratio below.
            numQ += edad >= 16 && edad <= 64 ? 1 : 0;
            numP += edad >= 16 && edad <= 64 ? 0 : 1;
            // Years come from the level (0, 6, 9, 12, 13 or 16) plus the grade (1 to 6). A member
            // adds nothing unless both "130" and "131" are present, and unknown codes add 0.
            if (numIntegrante >= 1 && numIntegrante <= 2 && nivelEducativo != null && gradoEducativo != null) {
                switch (nivelEducativo.valor.get(0)) {
                    case "506":
                    case "566":
                        escolaridad += 0;
                        break;
                    case "508":
                    case "511":
                        escolaridad += 6;
                        break;
                    case "509":
                    case "512":
                        escolaridad += 9;
                        break;
                    case "510":
                    case "513":
                        escolaridad += 12;
                        break;
                    case "514":
                        escolaridad += 13;
                        break;
                    case "515":
                        escolaridad += 16;
                        break;
                    case "507":
                        escolaridad += 0;
                        break;
                    default:
                        break;
                }
                switch (gradoEducativo.valor.get(0)) {
                    case "567":
                        escolaridad += 1;
                        break;
                    case "568":
                        escolaridad += 2;
                        break;
                    case "569":
                        escolaridad += 3;
                        break;
                    case "570":
                        escolaridad += 4;
                        break;
                    case "571":
                        escolaridad += 5;
                        break;
                    case "572":
                        escolaridad += 6;
                }
            }
            numIntegrante++;
        }
        // The loop adds one past the last member, so this leaves numIntegrante equal to the number
        // of maps.
        numIntegrante--;
        // Integer halving gives an average over two members even when fewer contributed. Example:
        // 9 plus 6 gives 15/2 = 7, which sets soloPrimaria to 1 (range 6 to 8); 9 or more sets
        // arribaSecundaria.
        escolaridad /= 2;
        // Natural log of the member count: 4 members give about 1.386, which times -0.737
        // subtracts about 1.022 outside the "21" branch.
        double logIntegrantes = Math.log(numIntegrante);

        int soloPrimaria = escolaridad >= 6 && escolaridad < 9 ? 1 : 0;
        int arribaSecundaria = escolaridad >= 9 ? 1 : 0;
        // Example: two members aged 30 and two children give 2/2 = 1.0. With no one aged 16 to 64,
        // the ratio is 0 rather than a division by zero.
        float dependenciaDemografica = numQ > 0 ? numP / numQ : 0;
        // Needs the first iteration's "92" answer to be "328" and at least one member with "85"
        // among their "34" values.
        int independienteConSeguro = numJefeIndependiente > 0 && numAseguradosSocialmente > 0 ? 1 : 0;

        // A linear score: each line adds an indicator times the coefficient for its branch, and a
        // 0 in one branch drops that indicator there. The last line adds the intercept, 7.389 for
        // "21" and 8.245 otherwise.
        double totalIngreso = asentamiento.equals("21") ? indice * -0.071 : indice * -0.047;
        totalIngreso += asentamiento.equals("21") ? remesa * 0.279 : remesa * 0.078;
        totalIngreso += asentamiento.equals("21") ? segregacionAlimentariaAdulto * -0.096 : 0;
        totalIngreso += asentamiento.equals("21") ? 0 : omitioDiasAdulto * -0.058;
        totalIngreso += asentamiento.equals("21") ? 0 : omitioComidasAdulto * -0.100;
        totalIngreso += asentamiento.equals("21") ? sinHorno * -0.114 : sinHorno * -0.115;
        totalIngreso += asentamiento.equals("21") ? 0 : sinCompu * -0.288;
        totalIngreso += asentamiento.equals("21") ? sinDvd * -0.111 : sinDvd * -0.128;
        totalIngreso += asentamiento.equals("21") ? sinVehiculo * -0.197 : sinVehiculo * -0.230;
        totalIngreso += asentamiento.equals("21") ? 0 : sinTelefono * -0.072;
        totalIngreso += asentamiento.equals("21") ? sinRefri * -0.121 : sinRefri * -0.023;
        totalIngreso += asentamiento.equals("21") ? tieneDesague * 0.074 : tieneDesague * 0.015;
        totalIngreso += asentamiento.equals("21") ? usaCombustibleNatural * -0.271 : usaCombustibleNatural * -0.112;
        totalIngreso += asentamiento.equals("21") ? totalCuartos * 0.024 : totalCuartos * 0.051;
        totalIngreso += asentamiento.equals("21") ? esCasaRentada * 0.186 : esCasaRentada * 0.183;
        totalIngreso += asentamiento.equals("21") ? 0 : esCasaPropia * 0.035;
        totalIngreso += asentamiento.equals("21") ? pisoRecubierto * 0.302 : pisoRecubierto * 0.135;
        totalIngreso += asentamiento.equals("21") ? pisoFirme * 0.096 : 0;
        totalIngreso += asentamiento.equals("21") ? independienteConSeguro * 0.219 : independienteConSeguro * 0.055;
        totalIngreso += asentamiento.equals("21") ? numAseguradosSocialmente * 0.388 : numAseguradosSocialmente * 0.224;
        totalIngreso += asentamiento.equals("21") ? 0 : numAseguradosPopularmente * 0.009;
        totalIngreso += asentamiento.equals("21") ? 0 : numRecibieronPago * 0.060;
        totalIngreso += asentamiento.equals("21") ? numIndependientes * 0.101 : numIndependientes * 0.172;
        totalIngreso += asentamiento.equals("21") ? numSubordinados * 0.374 : numSubordinados * 0.240;
        totalIngreso += asentamiento.equals("21") ? logIntegrantes * -0.624 : logIntegrantes * -0.737;
        totalIngreso += asentamiento.equals("21") ? 0 : numMujeresEntre15Y49 * -0.027;
        totalIngreso += asentamiento.equals("21") ? dependenciaDemografica * -0.060 : dependenciaDemografica * -0.034;
        totalIngreso += asentamiento.equals("21") ? arribaSecundaria * 0.313 : arribaSecundaria * 0.257;
        totalIngreso += asentamiento.equals("21") ? soloPrimaria * 0.137 : soloPrimaria * 0.066;
        totalIngreso += asentamiento.equals("21") ? 7.389 : 8.245;
        // Exponentiates with base 2.71828, so a score of 8.0 becomes about 2980.9 for the
        // household.
        totalIngreso = Math.pow(2.71828, totalIngreso);

        // Per-capita income: 2980.9 over 4 members is about 745.2, which calcularLineaBienestar
        // puts at level 0 outside "21", since it is below 800.26.
        return totalIngreso / numIntegrante;
    }

    /**
     * Returns true when the member lacks health services. Direct coverage settles it; otherwise
     * kinship decides which household flags can pass coverage on. A jefe uses the cónyuge's flag,
     * or the hijo flag when not economically active, and a cónyuge the reverse. A hijo needs age
     * under 16, or 16 to 25 and attending school. Kinship "4" or "5" needs inactivity and jefe or
     * cónyuge coverage.
     */
    private boolean calcularCarenciaSalud(Integrante integrante, boolean jefeSalud, boolean conyugeSalud, boolean hijoSalud) {
        boolean haySalud = false;
        if (integrante.saludDirecto) {
            haySalud = true;
        } else {
            switch (integrante.parentescoId) {
                case "1"://"Jefe(a)
                    haySalud = conyugeSalud || (!integrante.economicamenteActiva && hijoSalud);
                    break;
                case "2"://"Cónyuge
                    haySalud = jefeSalud || (!integrante.economicamenteActiva && hijoSalud);
                    break;
                case "3"://"Hijo(a)"
                    if (integrante.edad < 16) {
                        // Example: a 17-year-old hijo who attends school, in a household where any
                        // jefe has SaludDirecto, has health through the second check below; at 26
                        // neither check applies and haySalud stays false.
                        haySalud = jefeSalud || conyugeSalud;
                    }
                    if (integrante.edad >= 16 && integrante.edad <= 25 && integrante.asisteEscuela) {
                        haySalud = jefeSalud || conyugeSalud;
                    }
                    break;
                case "4":
                case "5":
                    haySalud = !integrante.economicamenteActiva && (jefeSalud || conyugeSalud);
                    break;
            }
        }
        // Public coverage is the last resort; ssalud or seguroPopular alone clears the lack.
        if (!haySalud) haySalud = integrante.ssalud || integrante.seguroPopular;
        return !haySalud;
    }

    /**
     * Returns true when the member lacks social security. A member already lacking health services
     * skips the whole block and always gets true. Otherwise, the same kinship rules apply as in
     * calcularCarenciaSalud, using the household insurance flags. Example: an inactive cónyuge
     * without direct insurance, where a hijo has SeguroDirecto, is covered through hijoSeguro.
     */
    private boolean calcularCarenciaSocial(Integrante integrante, boolean jefeSeguro, boolean conyugeSeguro, boolean hijoSeguro) {
        boolean haySeguro = false;
        if (!integrante.serviciosSalud) {
            if (integrante.seguroDirecto) {
                haySeguro = true;
            } else {
                switch (integrante.parentescoId) {
                    case "1"://"Jefe(a)
                        haySeguro = conyugeSeguro || (!integrante.economicamenteActiva && hijoSeguro);
                        break;
                    case "2"://"Cónyuge
                        haySeguro = jefeSeguro || (!integrante.economicamenteActiva && hijoSeguro);
                        break;
                    case "3"://"Hijo(a)"
                        if (integrante.edad < 16) {
                            haySeguro = jefeSeguro || conyugeSeguro;
                        }
                        if (integrante.edad >= 16 && integrante.edad <= 25 && integrante.asisteEscuela) {
                            haySeguro = jefeSeguro || conyugeSeguro;
                        }
                        break;
                    case "4":
                    case "5":
                        haySeguro = !integrante.economicamenteActiva && (jefeSeguro || conyugeSeguro);
                        break;
                }
            }
            // Unlike health, only ssalud is accepted as the fallback; seguroPopular does not count
            // here.
            if (!haySeguro) haySeguro = integrante.ssalud;
        }
        return !haySeguro;
    }

    /**
     * Maps per-capita income to 0, 1 or 2 with thresholds that depend on asentamiento. For "21",
     * the ranges are 1 to 1125.42 (0), then up to 2328.82 (1), then above that (2); exactly
     * 1125.42 gives 0 because the first test runs first. Otherwise the ranges are above 1 and
     * below 800.26 (0), then 800.26 to 1489.78 (1). In both branches, incomes below 1 fall through
     * to 2.
     */
    private int calcularLineaBienestar(double ingresos, String asentamiento) {
        if (asentamiento.equals("21")) {
            if (ingresos >= 1 && ingresos <= 1125.42) {
                return 0;
            } else if (ingresos >= 1125.42 && ingresos <= 2328.82) {
                return 1;
            } else {
                return 2;
            }
        } else {
            if (ingresos > 1 && ingresos < 800.26) {
                return 0;
            } else if (ingresos >= 800.26 && ingresos <= 1489.78) {
                return 1;
            } else {
                return 2;
            }
        }
    }

    /**
     * Extreme poverty needs 3 or more lacks and level 0. Otherwise, any lack gives
     * "pobreza_moderada" at level 0 or 1 and "vulnerable_carencia_social" at 2. With no lacks,
     * level 0 or 1 gives "vulnerable_ingresos" and 2 gives "no_pobre_no_vulnerable". Example: 3
     * lacks at level 1 give "pobreza_moderada".
     */
    private String calcularGradoPobreza(int totalCarencias, int lineaBienestar) {
        if (totalCarencias >= 3 && lineaBienestar < 1) {
            return "pobreza_extrema";
        } else if (totalCarencias >= 1) {
            return ((lineaBienestar <= 1) ? "pobreza_moderada" : "vulnerable_carencia_social");
        } else {
            return ((lineaBienestar <= 1) ? "vulnerable_ingresos" : "no_pobre_no_vulnerable");
        }
    }

}
