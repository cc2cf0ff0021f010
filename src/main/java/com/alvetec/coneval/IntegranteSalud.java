/*
 * Plain holder of one person's health and insurance flags, together with parentescoId, sexoId and
 * edad.
 */
package com.alvetec.coneval;

public class IntegranteSalud {	
	public boolean SaludDirecto;	
	public boolean SeguroDirecto;
	public boolean PersonaEconomicamenteActiva;
	public boolean jefeSalud;
	public boolean conyugeSalud;
	public boolean hijoSalud;
	public boolean SSalud;
	public boolean jefeSeguro;
	public boolean conyugeSeguro;
	public boolean hijoSeguro;	
	public boolean asisteEscuela;
	public boolean seguroPopular;	
	public String parentescoId;	
	public String sexoId;
	public int edad;	
}
