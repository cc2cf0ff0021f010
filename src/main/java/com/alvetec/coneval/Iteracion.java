/*
 * Holds one numbered round of a survey and its Pregunta list.
 */
package com.alvetec.coneval;

import java.util.List;

public class Iteracion {
	public int numero;
	public List<Pregunta> preguntas;
}
