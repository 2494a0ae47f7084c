/*
 * Declares no constants; the interface body is empty.
 */
package kd.hros.common.constants;

public interface ProofApplyConstants {
}
