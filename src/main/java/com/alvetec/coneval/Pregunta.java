/*
 * Holds one question id with its answers as a list of strings.
 */
package com.alvetec.coneval;

import java.util.List;

public class Pregunta {
	public String id;
	public List<String> valor;
}
