// Stand-in for the androidx.javascriptengine exceptions and TerminationInfo.
package androidx.javascriptengine

open class JavaScriptException(message: String?) : Exception(message)

/** A JS error was thrown, or a Promise was rejected. */
class EvaluationFailedException(message: String?) : JavaScriptException(message)

class EvaluationResultSizeLimitExceededException(message: String?) : JavaScriptException(message)

class IsolateTerminatedException : JavaScriptException("isolate terminated")

class TerminationInfo(val status: Int, val message: String)
