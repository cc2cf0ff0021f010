/*
 * Command-line entry that takes the survey JSON as the first argument and the connection JSON as
 * the second, rewrites their quoting, and passes both to Coneval.calcular.
 */
package com.alvetec.coneval;

public class Main {
	public static void main(String[] args) {
		if(args.length > 0) {
			String json = args[0];
			String jsonConexion = args[1];
			
			// Single quotes become double quotes first so the next patterns match. Those patterns
			// strip the quotes from the listed keys, which are the Encuesta and Conexion field
			// names.
			json = json.replaceAll("'", "\"");
			json = json.replaceAll("\"origen\"","origen");
			json = json.replaceAll("\"asentamiento\"","asentamiento");
			json = json.replaceAll("\"indice\"","indice");
			json = json.replaceAll("\"id\"", "id");
			json = json.replaceAll("\"iteraciones\"", "iteraciones");
			
			jsonConexion = jsonConexion.replaceAll("\"server\"","server");
			jsonConexion = jsonConexion.replaceAll("\"database\"","database");
			jsonConexion = jsonConexion.replaceAll("\"user\"","user");
			jsonConexion = jsonConexion.replaceAll("\"password\"","password");
			jsonConexion = jsonConexion.replaceAll("\"encrypt\"","encrypt");
			jsonConexion = jsonConexion.replaceAll("\"port\"","port");
			
			Coneval coneval = new Coneval();			
			coneval.calcular(json, jsonConexion);
		}
	}
}
