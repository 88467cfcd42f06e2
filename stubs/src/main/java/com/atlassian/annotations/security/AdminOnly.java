// Stand-in for the Confluence API: marks a resource only system administrators may call; the host enforces it.
package com.atlassian.annotations.security;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface AdminOnly {
}
