/*
 * The role of an account; ADMIN passes every access check.
 */
package inform.agent.mtd.nodes;

public enum UserRole {
	ADMIN,
	USER
}
