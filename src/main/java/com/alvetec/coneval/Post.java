/*
 * Writes one application's computed results to SQL Server through jTDS when run. It reads the
 * application's BeneficiarioId and maps the Beneficiarios rows onto familia.integrantes by
 * position. It then flags members that already have AplicacionCarencias rows, updates those rows
 * or inserts new ones, and finally updates the Aplicaciones row. The run overwrites each mapped
 * member's id and encontrado, so familia should not be touched by other threads meanwhile.
 */
package com.alvetec.coneval;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class Post implements Runnable {
	/**
	 * Aplicaciones Id, also bound as AplicacionId in every AplicacionCarencias query.
	 */
	private final String id;
	private final Familia familia;
	private final Conexion conexion;
	
	public Post(String id, Familia familia, Conexion conexion) {
		this.id = id;
		this.familia = familia;
		this.conexion = conexion;
	}
	 
	@Override
    public void run() {
        // ssl becomes authenticate only when encrypt equals true ignoring case; for example TRUE
        // gives authenticate, while yes or null gives off.
        String connectionUrl = "jdbc:jtds:sqlserver://"+conexion.server+":"+conexion.port+";databaseName="+conexion.database+";user="+conexion.user+";password="+conexion.password+";ssl="+("true".equalsIgnoreCase(conexion.encrypt)?"authenticate":"off")+";loginTimeout=30;";
        Connection connection = null;
    	try {
    		// Loading the driver class registers it with DriverManager, which the next line needs
    		// to resolve the jdbc:jtds URL.
    		Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
			connection = DriverManager.getConnection(connectionUrl);
			
			// Taken once, so every inserted row gets the same ahora text in both of its quoted
			// slots.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String ahora = sdf.format(new Date());
			//Saco el Beneficiario Id
			String query = "SELECT BeneficiarioId FROM "+conexion.database+".dbo.Aplicaciones where Id=?";
			PreparedStatement st = connection.prepareStatement(query);
			st.setString(1, String.valueOf(id));
			ResultSet rs = st.executeQuery();
			String beneficiarioId = "";
			// If several Aplicaciones rows match, the last one read wins.
			while(rs.next()) {
				beneficiarioId = rs.getString("BeneficiarioId");
			}
			//Asigna a cada integrante, por orden, su Id de beneficiario
			query = "SELECT Id, NumIntegrante from "+conexion.database+".dbo.Beneficiarios where Id = ? or PadreId=? order by NumIntegrante";
			st = connection.prepareStatement(query);
			st.setString(1, String.valueOf(beneficiarioId));
			st.setString(2, String.valueOf(beneficiarioId));
			rs = st.executeQuery();
			// The k-th row goes to integrantes index k, so the list must hold at least as many
			// members, in the same order, as there are rows. Members past the last row keep their
			// earlier id and encontrado.
			int num = 0;
			while(rs.next()) {
				this.familia.integrantes.get(num).id = rs.getString("Id");
				// Reset here so only the AplicacionCarencias query below decides between update
				// and insert.
				this.familia.integrantes.get(num).encontrado = false;
				num++;
			}
			
			//Marca los integrantes que ya tienen carencias registradas
			query = "SELECT Id, BeneficiarioId from "+conexion.database+".dbo.AplicacionCarencias where AplicacionId = ? order by NumIntegrante";
			st = connection.prepareStatement(query);
			st.setString(1, String.valueOf(id));
			rs = st.executeQuery();
			while(rs.next()) {
				for(Integrante integrante : familia.integrantes) {
					// Flags accumulate with OR across rows, so one matching row is enough.
					// String.valueOf keeps a null id comparable as the text null.
					integrante.encontrado |= String.valueOf(integrante.id).equals(rs.getString("BeneficiarioId"));
				}
			}
			
			// Example: members A, B and C, with existing rows for A and C, update those two rows
			// and insert one for B. Under default auto-commit each statement stands alone, so a
			// failure midway keeps earlier writes.
			for(Integrante integrante : familia.integrantes) {				
				if(integrante.encontrado) {
					// Booleans are written as 1 or 0 and numbers are concatenated as text, while
					// string values go through the five placeholders.
					query = "UPDATE "+conexion.database+".dbo.AplicacionCarencias set Educativa="+(integrante.educativa?1:0)+", "+ 
							"Analfabetismo="+(integrante.analfabetismo?1:0)+", "+ 
							"Inasistencia="+(integrante.inasistencia?1:0)+", "+ 							
							"ServicioSalud="+(integrante.serviciosSalud?1:0)+", "+ 							
							"SeguridadSocial="+(integrante.seguridadSocial?1:0)+", "+ 
							"Vivienda="+(familia.vivienda?1:0)+", "+ 							
							"Servicios="+(familia.servicios?1:0)+", "+
							"Alimentaria="+(familia.alimentaria?1:0)+", "+						
							"Pea="+(integrante.economicamenteActiva?1:0)+", "+  
							"SexoId=?, "+
							"ParentescoId=?, "+
							"Edad="+integrante.edad+", "+							
							"Ingreso="+familia.ingresoFamiliar+", "+							
							"LineaBienestar="+familia.lineaBienestar+", "+
							"NumIntegrante="+integrante.numIntegrante+", "+
							"NivelPobreza=?,"+
							"TieneActa="+(familia.tieneActa?1:0)+", "+
							"Discapacidad="+(integrante.discapacidad?1:0)+", "+
							"GradoEducativa="+integrante.gradoEducativa+" where AplicacionId=? and BeneficiarioId=?";
					st = connection.prepareStatement(query);
					// The placeholders are bound in this order: SexoId, ParentescoId,
					// NivelPobreza, then AplicacionId and BeneficiarioId for the where clause.
					// String.valueOf turns a null field into the text null.
					st.setString(1, String.valueOf(integrante.sexoId));
					st.setString(2, String.valueOf(integrante.parentescoId));
					st.setString(3, String.valueOf(familia.nivelPobreza));
					st.setString(4, String.valueOf(id));
					st.setString(5, String.valueOf(integrante.id));
					st.executeUpdate();
				} else {
					// Each inserted row starts with a fresh random UUID string.
					String nuevoId = String.valueOf(UUID.randomUUID());
					// Without a column list, the values must follow the table's column order
					// exactly, so adding or reordering a value shifts which column receives it.
					query = "INSERT INTO "+conexion.database+".dbo.AplicacionCarencias values('"+nuevoId+"',"
							+ ""+(integrante.educativa?1:0)+","
							+ ""+(integrante.analfabetismo?1:0)+","
							+ ""+(integrante.inasistencia?1:0)+","
							+ ""+(integrante.primariaCompleta?1:0)+","
							+ ""+(integrante.secundariaCompleta?1:0)+","
							+ ""+(integrante.serviciosSalud?1:0)+","
							+ ""+(integrante.seguridadSocial?1:0)+","
							+ ""+(familia.vivienda?1:0)+","
							+ ""+(familia.piso?1:0)+","
							+ ""+(familia.techo?1:0)+","
							+ ""+(familia.muro?1:0)+","
							+ ""+(familia.hacinamiento?1:0)+","
							+ ""+(familia.servicios?1:0)+","
							+ ""+(familia.agua?1:0)+","
							+ ""+(familia.drenaje?1:0)+","
							+ ""+(familia.electricidad?1:0)+","
							+ ""+(familia.combustible?1:0)+","
							+ ""+(familia.alimentaria?1:0)+","
							+ "?,"
							+ ""+(integrante.economicamenteActiva?1:0)+","							
							+ "?,"
							+ ""+integrante.edad+","
							+ ""+familia.ingresoFamiliar+","
							+ ""+familia.lineaBienestar+","
							+ ""+integrante.numIntegrante+","
							+ "?,"
							+ "'"+ahora+"',"
							+ "'"+ahora+"',"
							+ "null,"							
							+ "?,"
							+ "?,"
							+ ""+(integrante.tieneActa?1:0)+","
							+ "?,"
							+ ""+(integrante.discapacidad?1:0)+","
							+ ""+integrante.gradoEducativa+""
							+") ";
					st = connection.prepareStatement(query);
					// Binding follows the order of the six placeholders inside VALUES, which
					// differs from the update above: gradoAlimnetaria comes first and sexoId last.
					st.setString(1, String.valueOf(familia.gradoAlimnetaria));
					st.setString(2, String.valueOf(integrante.parentescoId));
					st.setString(3, String.valueOf(familia.nivelPobreza));
					st.setString(4, String.valueOf(id));
					st.setString(5, String.valueOf(integrante.id));
					st.setString(6, String.valueOf(integrante.sexoId));
					st.executeUpdate();
				}
			}
			
			// Runs after every member row, so the Aplicaciones row is updated once with the
			// household-level flags, short-valued items and poverty level.
			query = "UPDATE "+conexion.database+".dbo.Aplicaciones set Educativa="+(familia.educativa?1:0)+", "+
					"Analfabetismo="+(familia.analfabetismo?1:0)+", "+
					"Inasistencia="+(familia.inasistencia?1:0)+", "+					
					"ServicioSalud="+(familia.serviciosSalud?1:0)+", "+					
					"SeguridadSocial="+(familia.seguridadSocial?1:0)+", "+
					"Vivienda="+(familia.vivienda?1:0)+", "+					
					"Servicios="+(familia.servicios?1:0)+" "+
					
					", Piso="+(familia.piso?1:0)+", "+
					"Techo="+(familia.techo?1:0)+", "+
					"Muro="+(familia.muro?1:0)+", "+
					"Hacinamiento="+(familia.hacinamiento?1:0)+", "+
					"Agua="+(familia.agua?1:0)+", "+
					"Drenaje="+(familia.drenaje?1:0)+", "+
					"Electricidad="+(familia.electricidad?1:0)+", "+
					"Combustible="+(familia.combustible?1:0)+", "+
					
					"Alimentaria="+(familia.alimentaria?1:0)+", "+
					"GradoAlimentaria=?, "+
					"Pea="+(familia.economicamenteActiva?1:0)+", "+  					
					"Ingreso="+familia.ingresoFamiliar+", "+					
					"LineaBienestar="+familia.lineaBienestar+", "+
					"NivelPobreza=?, "+
					"TieneActa="+(familia.tieneActa?1:0)+", "+ 
					
					"SeguridadPublica="+familia.seguridadPublica+", "+
					"SeguridadParque="+familia.seguridadParque+","+
					"ConfianzaLiderez="+familia.confianzaLiderez+", "+
					"ConfianzaInstituciones="+familia.confianzaInstituciones+", "+
					"Movilidad="+familia.movilidad+", "+
					"RedesSociales="+familia.redesSociales+", "+
					"Tejido="+familia.tejido+", "+
					"Satisfaccion="+familia.satisfaccion+", "+
					"PropiedadVivienda="+(familia.propiedadVivienda?1:0)+", "+
					"Discapacidad = "+(familia.discapacidad?1:0)+" where Id=? ";					
			st = connection.prepareStatement(query);
			st.setString(1, String.valueOf(familia.gradoAlimnetaria));
			st.setString(2, String.valueOf(familia.nivelPobreza));
			st.setString(3, String.valueOf(id));
			st.executeUpdate();
		} catch (Exception e) {
			// Every failure, including a missing driver, is only printed.
			e.printStackTrace();
		} finally {
			// Closing runs whether or not the writes succeeded; a close failure is only printed.
			if(connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
