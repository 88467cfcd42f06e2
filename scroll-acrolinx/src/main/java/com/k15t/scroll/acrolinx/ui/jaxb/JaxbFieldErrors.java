package com.k15t.scroll.acrolinx.ui.jaxb;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Validation errors of a form: errors of the whole form and errors of single fields, each an i18n
 * key with its arguments.
 */
@Getter
@AllArgsConstructor
public class JaxbFieldErrors {

    private List<JaxbI18nError> errors;
    private List<JaxbFieldError> fieldErrors;

    @Getter
    @AllArgsConstructor
    public static class JaxbFieldError {

        private String field;
        private JaxbI18nError error;
    }

    @Getter
    public static class JaxbI18nError {

        private final String key;
        private final String[] args;

        public JaxbI18nError(String key, String... args) {
            this.key = key;
            this.args = args;
        }
    }
}
