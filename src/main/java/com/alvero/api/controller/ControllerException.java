/*
 * An IOException subtype; the tests expect it for agent answers whose status is not 200.
 */
package com.alvero.api.controller;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class ControllerException extends IOException {
    public ControllerException(@NotNull String message) {
        super(message);
    }
}
