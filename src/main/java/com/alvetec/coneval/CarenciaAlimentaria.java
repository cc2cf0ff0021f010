/*
 * Holds a boolean flag, carente, and a text degree, gradoCarencia.
 */
package com.alvetec.coneval;

public class CarenciaAlimentaria {
	public boolean carente;
	public String gradoCarencia;
}
