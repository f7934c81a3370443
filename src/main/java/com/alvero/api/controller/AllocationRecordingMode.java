/*
 * The four allocation modes that a Status reports from its flags or that a caller requests.
 */
package com.alvero.api.controller;

public enum AllocationRecordingMode {
    COUNTING,
    EXACT_STACKS,
    SAMPLED_STACKS,
    HEAP_SAMPLING
}
