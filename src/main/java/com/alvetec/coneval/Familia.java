/*
 * Holds one household's record: its members, boolean deprivation flags, income, lineaBienestar,
 * poverty level and short-valued items. Post copies these into the Aplicaciones row and repeats
 * vivienda, servicios, alimentaria, ingresoFamiliar, lineaBienestar and nivelPobreza in each
 * member's AplicacionCarencias row.
 */
package com.alvetec.coneval;

import java.util.ArrayList;

public class Familia {
	/**
	 * Post maps these by position to Beneficiarios rows in NumIntegrante order and overwrites each
	 * mapped member's id.
	 */
	public ArrayList<Integrante> integrantes;
	
	public boolean analfabetismo;
	public boolean inasistencia;
	public boolean primariaCompleta;
	public boolean secundariaCompleta;
	public boolean educativa;
	public boolean serviciosSalud;
	public boolean seguridadSocial;
	
	public boolean vivienda;
	public boolean piso;
	public boolean techo;
	public boolean muro;
	public boolean hacinamiento;
	public boolean servicios;
	public boolean agua;
	public boolean drenaje;
	public boolean electricidad;
	public boolean combustible;
	
	public boolean alimentaria;
	public double ingresoFamiliar;
	public boolean economicamenteActiva;
	public int lineaBienestar;
	
	public int numCarencias;
	public String nivelPobreza;
	
	public String gradoAlimnetaria;
	public boolean tieneActa;
	
	public short seguridadPublica;
	public short seguridadParque;
	public short confianzaLiderez;
	public short confianzaInstituciones;
	public short movilidad;
	public short redesSociales;
	public short tejido;
	public short satisfaccion;
	public boolean propiedadVivienda;
	public boolean discapacidad;
}
