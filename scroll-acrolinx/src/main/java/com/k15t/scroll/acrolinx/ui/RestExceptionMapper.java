/*
 * Registers the inherited ServiceExceptionMapper behaviour as a JAX-RS provider through @Provider.
 */
package com.k15t.scroll.acrolinx.ui;

import jakarta.ws.rs.ext.Provider;

@Provider
public class RestExceptionMapper extends ServiceExceptionMapper {

}
