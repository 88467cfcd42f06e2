// Stand-in for the Confluence API: the HTTP methods an action method answers; the host enforces it.
package com.atlassian.struts.httpmethod;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface PermittedMethods {

    HttpMethod[] value();
}
