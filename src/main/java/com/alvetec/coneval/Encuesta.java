/*
 * Holds one survey with its field names matching the keys Main unquotes.
 */
package com.alvetec.coneval;

import java.util.List;

public class Encuesta {
	public String origen;
	public String asentamiento;
	public double indice;
	public String id;
	public List<Iteracion> iteraciones;
}
