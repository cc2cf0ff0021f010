package com.alvetec.coneval;

/**
 * Connection settings; every field but encrypt is spliced verbatim into the JDBC URL in Post.
 */
public class Conexion {
	 public String server;
	 public String database;
	 public String user;
	 public String password;
	 public String encrypt;
	 public String port;
}
