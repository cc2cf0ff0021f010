/*
 * Holds one household member's flags, ids, age and gradoEducativa, which Post writes into that
 * member's AplicacionCarencias row.
 */
package com.alvetec.coneval;

public class Integrante {
	public String id;
	/**
	 * Post sets this when an AplicacionCarencias row already holds this id, choosing update over
	 * insert.
	 */
	public boolean encontrado;
	public int numIntegrante;
	public boolean analfabetismo;
	public boolean inasistencia;
	public boolean primariaCompleta;
	public boolean secundariaCompleta;
	public boolean educativa;
	public boolean serviciosSalud;
	public boolean seguridadSocial;
	public boolean asisteEscuela;
	public boolean economicamenteActiva;
	public boolean ssalud;
	public boolean seguroPopular;
	public boolean saludDirecto;	
	public boolean seguroDirecto;
	public boolean tieneActa;
	public String parentescoId;
	public String sexoId;
	public boolean discapacidad;
	public short gradoEducativa;
	public int edad;
}
