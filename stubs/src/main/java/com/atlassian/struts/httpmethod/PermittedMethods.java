// Stand-in for the Confluence host API (action HTTP methods): lists the HTTP methods an action method answers; the host enforces it.
package com.atlassian.struts.httpmethod;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface PermittedMethods {

    HttpMethod[] value();
}
