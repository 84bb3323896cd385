/*
 * Turns a list of tools into the specifications offered to the model, and finds a tool by the name
 * in a call.
 */
package app.explainer

import dev.langchain4j.agent.tool.ToolSpecification

/** The tools of one loop, as the model is offered them and as its calls name them. */
class ToolPlan(tools: List<AgentTool>) {
    /**
     * With duplicate names, the last tool wins here, while specifications still lists both.
     */
    private val byName = tools.associateBy { it.name }

    val specifications: List<ToolSpecification> = tools.map {
        ToolSpecification.builder().name(it.name).description(it.description).parameters(it.schema).build()
    }

    fun find(name: String): AgentTool? = byName[name]
}
