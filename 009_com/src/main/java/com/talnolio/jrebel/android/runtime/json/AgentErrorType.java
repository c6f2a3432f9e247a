/*
 * The failure categories an AgentErrorInfo can carry, from agent crashes to a rejected debugger.
 */
package com.talnolio.jrebel.android.runtime.json;

public enum AgentErrorType {
   AGENT_CRASH,
   APPLICATION_CRASH,
   APPLICATION_EXIT,
   APPLICATION_CLOSE,
   VERIFY_ERROR,
   DEBUGGER_REJECTED
}
