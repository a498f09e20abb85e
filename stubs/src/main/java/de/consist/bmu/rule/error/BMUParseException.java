/* Part of the replacement of the missing libraries (stubs/, see README). */
package de.consist.bmu.rule.error;

import de.consist.bmu.rule.RuleSetResult;

/**
 * A message that could not be parsed; its findings are in the RuleSetResult.
 */
public class BMUParseException extends BMUException {

	private static final long serialVersionUID = 1L;

	private final transient RuleSetResult _ruleSetResult;

	public BMUParseException(RuleSetResult ruleSetResult, Throwable cause) {
		super(ruleSetResult.toString(), cause);
		_ruleSetResult = ruleSetResult;
	}

	public RuleSetResult getRuleSetResult() {
		return _ruleSetResult;
	}
}
