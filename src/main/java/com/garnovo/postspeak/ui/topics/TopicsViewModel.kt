/*
 * Holds the state for a topics list: the user's saved custom topics and the active adaptive
 * topics, each a repository flow turned into a StateFlow, plus a refresh flag and the last
 * topic-generation error. A collector started in init watches the adaptive list and, when fewer
 * than four topics remain, starts replenishPool. That method first seeds an empty pool with
 * built-in starter topics for the native language, then asks the language AI for more, and stores
 * only titles not already saved. _isRefreshing lets only one refill run at a time and is cleared
 * when a refill ends. The other methods hand single edits to the repository in viewModelScope, and
 * their results reach the UI only through the flows.
 */
package com.garnovo.postspeak.ui.topics

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garnovo.postspeak.data.entity.AdaptiveTopicEntity
import com.garnovo.postspeak.data.entity.SavedTopicEntity
import com.garnovo.postspeak.data.repository.PracticeRepository
import com.garnovo.postspeak.service.AppServices
import com.garnovo.postspeak.service.SettingsManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.json.JSONArray
import java.util.UUID

/**
 * Each instance builds its own repository and settings manager from the Application, and every
 * coroutine it starts runs in viewModelScope, so that work is cancelled when the ViewModel is
 * cleared.
 */
class TopicsViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = PracticeRepository(application)
    private val settingsManager = SettingsManager(application)

    /**
     * WhileSubscribed(5000) keeps the upstream query alive for five seconds after the last
     * collector leaves, so a short gap such as a configuration change does not restart it. Until
     * the first result arrives, collectors see an empty list.
     */
    val customTopics: StateFlow<List<SavedTopicEntity>> = repository.getAllTopics().stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = emptyList()
    )

    val adaptiveTopics: StateFlow<List<AdaptiveTopicEntity>> = repository.getActiveAdaptiveTopics().stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = emptyList()
    )

    /**
     * This is the only guard against overlapping refills. replenishPool sets it and clears it in
     * finally, and the init collector and the public refill methods read it before they start one.
     */
    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    /**
     * This is cleared to null at the start of each refill and set from a failed Result or a caught
     * exception. localizedMessage can itself be null, so a failure may leave this null.
     */
    private val _topicGenerationError = MutableStateFlow<String?>(null)
    val topicGenerationError: StateFlow<String?> = _topicGenerationError.asStateFlow()

    init {
        // Automatically maintain pool quota
        viewModelScope.launch {
            // This collector stays subscribed for the ViewModel's lifetime, so the WhileSubscribed
            // timeout never stops the adaptive-topic flow while the ViewModel lives. Its first
            // value is the empty initial list from stateIn, so a refill starts at creation, before
            // the database has emitted; the refill reads the pool from the database itself.
            adaptiveTopics.collect { topics ->
                // If fewer than 4 active topics remain, replenish automatically
                if (topics.size < 4 && !_isRefreshing.value) {
                    // replenishPool only launches a coroutine, so the collector does not wait for
                    // the refill and keeps receiving new lists while it runs.
                    replenishPool(8)
                }
            }
        }
    }

    /**
     * The list is chosen by an exact match on nativeLanguage, and any value not matched here falls
     * through to English. Every branch returns eight topics in the same order, and replenishPool
     * turns them into stored seed topics.
     */
    fun getBuiltInTopics(): List<StarterTopic> {
        val l1 = settingsManager.nativeLanguage
        val isChinese = l1 == "zh-Hans" || l1 == "zh-Hant"
        val isTraditional = l1 == "zh-Hant"
        val isSpanish = l1 == "es"
        val isFrench = l1 == "fr"
        val isJapanese = l1 == "ja"

        return when {
            // This branch must come before isChinese, because "zh-Hant" also makes isChinese true
            // and would otherwise pick the simplified list.
            isTraditional -> listOf(
                StarterTopic("說說今天發生的一件事", "選一件今天發生的小事。可以是你做過、注意到、想到或感受到的事。試著說 1–2 分鐘。", "reinforce", "練習日常細節敘述能力。"),
                StarterTopic("最近讓你改變計劃的一件事", "聊聊一次突如其來的計劃變動，以及你當時是如何隨機應變的。", "expand", "練習突發狀況與應變表達。"),
                StarterTopic("提前計劃還是臨時決定？", "你更喜歡凡事提前做好詳細規劃，還是隨性而為？結合日常說說你的原因。", "stretch", "練習對比論證與表達個人觀點。"),
                StarterTopic("改變你所在城市的一件事", "如果你有機會改善或調整所在城市的一項設施或政策，你最想改變什麼？", "stretch", "練習公共事務分析與建設性意見表達。"),
                StarterTopic("一個你正在培養的好習慣", "聊聊你最近正在堅持或想要養成的一個積極習慣，以及它對你的意義。", "expand", "練習自我習慣養成與內在動機表達。"),
                StarterTopic("一次難忘的旅行經歷", "分享一次給你留下深刻印象的旅行，包括特別的地點、遇到的人或發生的事。", "expand", "練習時間線敘事與生動細節描繪。"),
                StarterTopic("科技讓你更自由還是更忙碌？", "探討數字工具、即時通訊對你生活節奏的真實影響。", "stretch", "練習邏輯思維與現象辯證分析。"),
                StarterTopic("如果擁有一整天完全自由的時間", "在沒有工作、通知和任何義務的一天，你會如何安排度過？", "expand", "練習假設語氣與理想生活節奏暢想。")
            )
            isChinese -> listOf(
                StarterTopic("说说今天发生的一件事", "选择今天发生的一件小事。可以是你做过、注意到、想到或感受到的事。试着说 1–2 分钟。", "reinforce", "练习日常细节叙述能力。"),
                StarterTopic("最近让你改变计划的一件事", "聊聊一次突如其来的计划变动，以及你当时是如何随机应变的。", "expand", "练习突发状况与应变表达。"),
                StarterTopic("提前计划还是临时决定？", "你更喜欢凡事提前做好详细规划，还是随性而为？结合日常说说你的原因。", "stretch", "练习对比论证与表达个人观点。"),
                StarterTopic("改变你所在城市的一件事", "如果你有机会改善或调整所在城市的一项设施或政策，你最想改变什么？", "stretch", "练习公共事务分析与建设性意见表达。"),
                StarterTopic("一个你正在培养的好习惯", "聊聊你最近正在坚持或想要养成的一个积极习惯，以及它对你的意义。", "expand", "练习自我习惯养成与内在动机表达。"),
                StarterTopic("一次难忘的旅行经历", "分享一次给你留下深刻印象的旅行，包括特别的地点、遇到的人或发生的事。", "expand", "练习时间线叙事与生动细节描绘。"),
                StarterTopic("科技让你更自由还是更忙碌？", "探讨数字工具、即时通讯对你生活节奏的真实影响。", "stretch", "练习逻辑思维与现象辩证分析。"),
                StarterTopic("如果拥有一整天完全自由的时间", "在没有工作、通知和任何义务的一天，你会如何安排度过？", "expand", "练习假设语气与理想生活节奏畅想。")
            )
            isSpanish -> listOf(
                StarterTopic("Habla sobre algo de hoy", "Elige un pequeño detalle de tu día. Algo que hiciste, viste o sentiste. Habla durante 1–2 minutos.", "reinforce", "Práctica de descripción de detalles cotidianos."),
                StarterTopic("Un cambio de planes repentino", "Habla sobre una ocasión reciente en la que tus planes cambiaron inesperadamente y cómo te adaptaste.", "expand", "Práctica de adaptación e imprevistos."),
                StarterTopic("Planificar vs Espontaneidad", "¿Prefieres tener un horario detallado o decidir sobre la marcha? Explica por qué.", "stretch", "Práctica de argumentación y contraste de ideas."),
                StarterTopic("Un cambio para tu ciudad", "Si pudieras cambiar una política o infraestructura en tu ciudad, ¿cuál sería?", "stretch", "Práctica de propuesta de mejoras urbanas."),
                StarterTopic("Un hábito que estás construyendo", "Describe una rutina positiva que intentas mantener actualmente y por qué es importante.", "expand", "Práctica de rutinas y motivación personal."),
                StarterTopic("Un viaje inolvidable", "Comparte una experiencia de viaje memorable que haya dejado huella en ti.", "expand", "Práctica de narración cronológica."),
                StarterTopic("¿La tecnología ahorra o roba tiempo?", "Analiza el impacto real de los dispositivos inteligentes en tu día a día.", "stretch", "Práctica de debate y análisis crítico."),
                StarterTopic("Un día de completa libertad", "¿Cómo pasarías 24 horas sin compromisos ni pantallas?", "expand", "Práctica de situaciones hipotéticas.")
            )
            isFrench -> listOf(
                StarterTopic("Parlez d'une chose d'aujourd'hui", "Choisissez une petite chose qui s'est passée aujourd'hui. Parlez pendant environ 1 à 2 minutes.", "reinforce", "Pratique de narration d'un détail quotidien."),
                StarterTopic("Un changement de programme soudain", "Racontez une fois récente où vos projets ont changé de manière inattendue et comment vous vous êtes adapté.", "expand", "Pratique de l'adaptation aux imprévus."),
                StarterTopic("Planification vs Spontanéité", "Préférez-vous tout planifier en détail ou décider sur le vif ? Expliquez pourquoi.", "stretch", "Pratique de l'argumentation et comparaison."),
                StarterTopic("Un changement dans votre ville", "Si vous pouviez changer une chose dans votre ville, que choisiriez-vous ?", "stretch", "Pratique de propositions d'amélioration."),
                StarterTopic("Une habitude que vous développez", "Décrivez une routine positive que vous essayez d'adopter actuellement.", "expand", "Pratique sur les habitudes personnelles."),
                StarterTopic("Un voyage mémorable", "Partagez un souvenir de voyage marquant avec des anecdotes concrètes.", "expand", "Pratique de récit chronologique."),
                StarterTopic("La technologie : liberté ou surcharge ?", "Discutez de l'impact des outils numériques sur votre temps personnel.", "stretch", "Pratique du débat nuancé."),
                StarterTopic("Une journée de liberté totale", "Comment organiseriez-vous 24 heures sans aucune obligation ?", "expand", "Pratique du conditionnel et de l'imagination.")
            )
            isJapanese -> listOf(
                StarterTopic("今日の出来事について話す", "今日起きた小さな出来事（行動、気づき、感想など）を1つ選んで、1〜2分話してみましょう。", "reinforce", "日常の小さな描写の練習。"),
                StarterTopic("予定が急に変わったとき", "最近計画が急に変更になった経験と、それにどう対処したかについて話してください。", "expand", "予期せぬ出来事への対応力の練習。"),
                StarterTopic("計画派か直感派か", "細かく計画を立てるのが好きですか？それともその場で決めるのが好きですか？", "stretch", "比較と自分の意見を述べる練習。"),
                StarterTopic("あなたの街で変えたいこと", "もし街のインフラや制度を1つ変えられるとしたら、何を変えますか？", "stretch", "改善提案や社会的テーマの練習。"),
                StarterTopic("身につけようとしている習慣", "最近続けようとしている良い習慣と、その理由について話してください。", "expand", "個人の習慣と動機の言語化。"),
                StarterTopic("心に残る旅の思い出", "印象に残っている旅行先や出会った人々について話してみましょう。", "expand", "時間軸に沿ったストーリーテリング。"),
                StarterTopic("テクノロジーは時間を増やすか奪うか", "デジタルツールがあなたの生活に与える影響について考察してください。", "stretch", "論理的思考と分析表現の練習。"),
                StarterTopic("何の義務もない自由な一日", "もし完全に自由な24時間があったら、どのように過ごしますか？", "expand", "仮定法と理想の過ごし方の練習。")
            )
            else -> listOf(
                StarterTopic("Talk about one thing from today", "Pick one small thing from today—something you did, noticed, thought, or felt. Speak for about 1–2 minutes.", "reinforce", "Practice describing everyday moments with precision."),
                StarterTopic("A Sudden Change of Plans", "Talk about a recent time when your plans changed unexpectedly and how you adapted.", "expand", "Practice narrative transitions and problem-solving language."),
                StarterTopic("Planning Ahead vs Spontaneity", "Do you prefer detailed scheduling or deciding things on the fly? Explain why.", "stretch", "Practice contrasting options and stating nuanced opinions."),
                StarterTopic("One Change to Your City", "If you could change one policy or infrastructure in your city, what would it be?", "stretch", "Practice constructing persuasive proposals."),
                StarterTopic("A Habit You Are Building", "Describe a positive routine you are currently trying to maintain and why it matters.", "expand", "Practice discussing habits and personal motivation."),
                StarterTopic("A Memorable Journey", "Share a memorable travel experience that gave you a fresh perspective on life.", "expand", "Practice chronological storytelling and vivid details."),
                StarterTopic("Does Tech Save Time or Steal Focus?", "Examine how constant connectivity and notifications impact your everyday workflow.", "stretch", "Practice analytical discourse and debating trade-offs."),
                StarterTopic("A Day of Complete Freedom", "If you had 24 hours with zero commitments, notifications, or work, how would you spend it?", "expand", "Practice hypothetical statements and personal priorities.")
            )
        }
    }

    /**
     * Refills the pool toward 8 topics when fewer than 4 remain and no refresh is running.
     */
    fun checkAndReplenishPool() {
        // This reads the cached value, which is the empty initial list until the flow has emitted.
        // An early call therefore starts a refill, which reads the pool from the database.
        if (!_isRefreshing.value && adaptiveTopics.value.size < 4) {
            // This passes 8 as the target, so a pool of 3 asks for 5 more topics.
            replenishPool(8)
        }
    }

    /**
     * Refills the pool on request unless a refresh is already running.
     */
    fun refreshTopicsManually() {
        // Unlike checkAndReplenishPool, a manual refresh ignores the pool size. Only a refill
        // already in progress blocks it.
        if (_isRefreshing.value) return
        replenishPool(8)
    }

    /**
     * Every caller passes 8, the same as the default.
     */
    private fun replenishPool(targetCount: Int = 8) {
        viewModelScope.launch {
            // The public callers check the flag before launching, but two launches can both pass
            // that check. The check and the set here happen before the coroutine first suspends,
            // so on viewModelScope's main-thread dispatcher only one refill gets past this point.
            if (_isRefreshing.value) return@launch
            _isRefreshing.value = true
            // An error from a previous refill is cleared so that it does not stay on screen during
            // a new attempt.
            _topicGenerationError.value = null

            // Read from the database, since adaptiveTopics holds an empty list until the first
            // query result.
            val currentActive = repository.getActiveAdaptiveTopics().first()
            // The count is taken before seeding and clamped to 1..8. An empty pool requests 8 AI
            // topics in addition to the seeds, 3 active topics request 5, and a manual refresh
            // with 10 active topics gives -2, raised to 1, so a refresh always asks for at least
            // one.
            val countToGenerate = (targetCount - currentActive.size).coerceIn(1, 8)
            val targetLang = settingsManager.targetLanguage
            val nativeLang = settingsManager.nativeLanguage

            // Step 1: Seed an empty pool with the built-in topics for the user's native language
            if (currentActive.isEmpty()) {
                // This checks against every title getAllAdaptiveTopics returns, not only the
                // active ones, so a built-in topic whose title is already stored is not inserted a
                // second time.
                val existingFallbackTitles = repository.getAllAdaptiveTopics().map { it.title }.toSet()
                // take(targetCount) keeps all eight built-ins when the target is 8. A smaller
                // target would keep only the first ones in list order.
                val fallbacks = getBuiltInTopics().take(targetCount)
                // Seed topics get fixed values for domain, format, duration and priority, a fresh
                // random id, and empty JSON arrays for sources and tags. Their mode is taken from
                // the starter topic.
                val safeFallbacks = fallbacks
                    .filter { it.title !in existingFallbackTitles }
                    .map { t ->
                        AdaptiveTopicEntity(
                            id = UUID.randomUUID().toString(),
                            mode = t.mode,
                            title = t.title,
                            promptContent = t.prompt,
                            reason = t.reason,
                            domain = "personal_life",
                            recommendedFormat = "describe",
                            estimatedSeconds = 120,
                            sourceUrlsJson = "[]",
                            tagsJson = "[]",
                            adaptivePriority = 2
                        )
                    }
                // This skips the insert when the filter removed every seed, which happens when all
                // built-in titles are already stored.
                if (safeFallbacks.isNotEmpty()) {
                    repository.insertAdaptiveTopics(safeFallbacks)
                }
            }

            // The catch and finally cover only the AI step. The seeding steps above run before
            // this block.
            try {
                // Step 2: Generate AI topics
                val ai = AppServices.getLanguageAI(getApplication())
                // generateTopics returns a Result. fold sends a failure to onFailure, which keeps
                // the error message. Exceptions thrown by getLanguageAI, or inside onSuccess while
                // reading the database or building JSON, go to the catch below.
                ai.generateTopics(targetLang, nativeLang, countToGenerate).fold(
                    onSuccess = { response ->
                        val existingTitles = repository.getAllAdaptiveTopics().map { it.title }.toSet()
                        val entities = response.topics
                            .filter { it.title !in existingTitles }
                            .map {
                                // The response id is kept unless it is blank, in which case a
                                // random UUID is used. Every AI topic is stored with mode
                                // "expand", and languageFocus is saved as a JSON array string.
                                AdaptiveTopicEntity(
                                    id = it.id.ifBlank { UUID.randomUUID().toString() },
                                    mode = "expand",
                                    title = it.title,
                                    promptContent = it.prompt,
                                    reason = it.reason,
                                    domain = it.domain,
                                    recommendedFormat = "describe",
                                    estimatedSeconds = 120,
                                    sourceUrlsJson = "[]",
                                    tagsJson = "[]",
                                    adaptivePriority = 2,
                                    languageFocusJson = JSONArray(it.languageFocus).toString()
                                )
                            }
                        if (entities.isNotEmpty()) {
                            // The new rows reach adaptiveTopics through the repository flow. That
                            // sends the init collector a longer list, which stops further refills
                            // once four or more topics are active.
                            repository.insertAdaptiveTopics(entities)
                        }
                    },
                    onFailure = { err ->
                        _topicGenerationError.value = err.localizedMessage
                    }
                )
            } catch (e: Exception) {
                // A coroutine cancellation is also an Exception, so it lands here too and sets the
                // error text before finally runs.
                _topicGenerationError.value = e.localizedMessage
            } finally {
                // This runs after success, failure, exception or cancellation, so later refills
                // are never blocked by one that has ended.
                _isRefreshing.value = false
            }
        }
    }

    /**
     * The topic is identified by id. The screen drops it only when the repository flow emits
     * again, and if fewer than four topics are left, the init collector starts a refill.
     */
    fun dismissTopic(topicId: String) {
        viewModelScope.launch {
            repository.dismissAdaptiveTopic(topicId)
        }
    }

    /**
     * Unlike dismissTopic, this identifies the topic by its title, not its id.
     */
    fun markTopicUsed(title: String) {
        viewModelScope.launch {
            repository.markAdaptiveTopicUsed(title)
        }
    }

    /**
     * Title and prompt are passed on as given. Any change reaches the UI only through
     * customTopics.
     */
    fun addCustomTopic(title: String, prompt: String) {
        viewModelScope.launch {
            repository.insertTopic(title, prompt)
        }
    }

    /**
     * The whole entity is passed to the repository, not just its id.
     */
    fun deleteTopic(topic: SavedTopicEntity) {
        viewModelScope.launch {
            repository.deleteTopic(topic)
        }
    }
}
