package com.k15t.scroll.acrolinx.ui.jaxb;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * The global settings as the configuration screen sends and receives them; groups are one
 * comma-separated text.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class JaxbGlobalConfig {

    private String serverUrl;
    private String ssoPassword;
    private String groups;
}
