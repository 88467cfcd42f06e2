// Stand-in for the Confluence host API (action HTTP methods): the methods an action may permit.
package com.atlassian.struts.httpmethod;

public enum HttpMethod {
    GET, POST, PUT, DELETE
}
