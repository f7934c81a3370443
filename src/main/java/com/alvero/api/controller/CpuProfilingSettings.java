/*
 * Has no fields, so Gson sends it as an empty JSON object.
 */
package com.alvero.api.controller;

public final class CpuProfilingSettings {
}
