/*
 * Request body carrying an instance identifier, which the schema marks required, and an optional
 * port.
 */
package com.galtebex.tlx10.management.models;

import io.swagger.v3.oas.annotations.media.Schema;

public class InstancePOJO
{
	@Schema(required = true)
	String identifier;
	Integer port;

	public String getIdentifier()
	{
		return this.identifier;
	}

	public Integer getPort()
	{
		return this.port;
	}
}
