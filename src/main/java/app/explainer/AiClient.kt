/*
 * Wraps a langchain4j ChatModel behind an on/off status, per-call model choices and a suspend chat
 * call. The model is fixed when the client is built. A ChatModel that is handed in wins; otherwise
 * one is built from Settings; otherwise AI is off and chat throws. withChoice never changes a
 * client: it builds a new one from copied settings.
 */
package app.explainer

import com.altatix.ai.ModelChoice
import dev.langchain4j.agent.tool.ToolSpecification
import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.openai.OpenAiChatModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Talks to an OpenAI-compatible chat-completions server. Without a base URL and a model, AI is off,
 * unless a ChatModel is handed in to talk to instead.
 */
class AiClient(private val settings: Settings, private val chatModel: ChatModel? = null) {
    data class Settings(
        val baseUrl: String? = null,
        val apiKey: String? = null,
        val model: String? = null,
        /** The reasoning effort: minimal, low, medium or high. */
        val thinking: String? = null,
    )

    data class Status(val available: Boolean)

    /**
     * A model is built only when both baseUrl and model are non-blank; apiKey and thinking may
     * stay null.
     */
    private val model: ChatModel? = chatModel
        ?: if (settings.baseUrl.isNullOrBlank() || settings.model.isNullOrBlank()) null
        else OpenAiChatModel.builder()
            .baseUrl(settings.baseUrl)
            .apiKey(settings.apiKey)
            .modelName(settings.model)
            .reasoningEffort(settings.thinking)
            .build()

    fun status() = Status(model != null)

    /** The same server on another model and/or thinking level; throws when that cannot be had. */
    fun withChoice(choice: ModelChoice): AiClient {
        check(model != null) { "AI is off." }
        require(choice.model == null || choice.model.isNotBlank()) { "The model is blank." }
        require(choice.thinking == null || choice.thinking in THINKING) { "Thinking is one of $THINKING." }
        // A null in the choice keeps the current value. For example, settings model "a" and
        // thinking "low" with the choice (null, "high") give model "a" and thinking "high". The
        // ChatModel that was handed in is passed on, and it still wins over the copied settings.
        return AiClient(settings.copy(model = choice.model ?: settings.model, thinking = choice.thinking ?: settings.thinking), chatModel)
    }

    /** One chat request, sent off the caller's thread. */
    suspend fun chat(messages: List<ChatMessage>, tools: List<ToolSpecification>): ChatResponse {
        val request = ChatRequest.builder().messages(messages).toolSpecifications(tools).build()
        // The request is built first; a client with AI off then fails here with
        // IllegalStateException.
        val active = checkNotNull(model) { "AI is off." }
        // The blocking call runs on the IO dispatcher, and cancelling the coroutine interrupts
        // that thread.
        return runInterruptible(Dispatchers.IO) { active.chat(request) }
    }

    private companion object {
        val THINKING = listOf("minimal", "low", "medium", "high")
    }
}
