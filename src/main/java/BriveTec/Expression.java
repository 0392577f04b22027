package BriveTec;

/**
 * A part of a statement that TableQuery may hand on to Asana: a condition or a limit.
 */
public abstract class Expression {
}
