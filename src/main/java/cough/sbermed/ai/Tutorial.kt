/*
 * Shows the app's license agreement and gates the way on to the Symptoms screen behind an agree
 * toggle, and also checks the installed version against one reported by the server. On creation it
 * renders the agreement as HTML in Russian or English, chosen by the device's region. It then
 * subscribes to a version request and, when the versions differ, opens an update prompt in a
 * bottom sheet through the Activity's managed-dialog calls: showDialog, then onCreateDialog, then
 * onPrepareDialog. Two boolean flags record whether the user has agreed. Every toggle listener
 * flips both flags together, so the two "continue" buttons become active or inactive as a pair.
 * Back presses first close the expanded terms block and only then finish the activity.
 */
package cough.sbermed.ai

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.jcminarro.roundkornerlayout.RoundKornerRelativeLayout
import cough.sbermed.ai.Utils.RespiratoryActivity
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.util.Locale

/**
 * Activity built on RespiratoryActivity, which supplies the api, doRequest and onErrorRequest
 * members used in onCreate. Its fields are state shared between the click listeners in onCreate
 * and the two dialog callbacks: the agreement flags, the dialog id, the inflated dialog root and
 * the text of the server version.
 */
class Tutorial : RespiratoryActivity() {
    /**
     * Gates the agreeWithTerms button. Only the two toggle listeners write it, and each one writes
     * it alongside flagTerms with the same value, so it always equals flagTerms once a click is
     * handled. Both start false, so neither button navigates until the user taps a toggle row.
     */
    var flagAgree: Boolean = false
    /**
     * Gates the nextPage button. It is kept in lockstep with flagAgree by the same toggle
     * listeners.
     */
    var flagTerms: Boolean = false
    /**
     * Id passed to showDialog and matched in onCreateDialog. Any other id produces no dialog, so
     * this value and the check in onCreateDialog must stay equal.
     */
    var dialogVersion = 1
    /**
     * Root view of the inflated version dialog. It is null until onCreateDialog runs.
     * onPrepareDialog dereferences it with !!, which depends on showDialog calling onCreateDialog
     * before the first onPrepareDialog for the same id.
     */
    var versionParent: RelativeLayout? = null
    /**
     * Version string reported by the server and shown as the dialog's text. It stays empty until a
     * mismatch is found. It is written before showDialog is called, so onPrepareDialog reads the
     * new value each time the dialog is shown.
     */
    var versionT: String = ""

    /**
     * Builds the screen in three steps: set the agreement text, start the version check, then
     * attach the click listeners that drive the agreement toggles, navigation and the terms block.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before every findViewById below. Without the inflated layout those lookups
        // return null, and the chained calls on them would fail.
        setContentView(R.layout.activity_tutorial)

        // The default locale decides which agreement text is shown. It is read once, so a locale
        // change while the activity is alive has no effect until it is recreated.
        val loc: Locale = Locale.getDefault()
        // country is the region part of the locale, not the language. For example, ru_RU gives
        // "RU" and en_US gives "US".
        val country = loc.country
        // Uses substring containment in both letter cases. ru_RU ("RU") selects the Russian text,
        // and en_US ("US") falls through to English. Because the choice depends on region, a
        // device with Russian language but region KZ gets English, while English with region RU
        // gets Russian.
        if("ru" in country || "RU" in country){
            // Html.fromHtml turns the markup into a styled Spanned for the privacy TextView.
            // Headings, bold, paragraphs, line breaks and list items become spans, and the whole
            // Russian agreement is displayed in that single view.
            findViewById<TextView>(R.id.privacy).text = Html.fromHtml("<br />\n" +
                    "    <br />\n" +
                    "    <h2 align=\"center\">Лицензионное соглашение на использование программы «Мобильное приложение для самостоятельной акустической диагностики вероятности наличия респираторных заболеваний»</h2>\n" +
                    "    <p align=\"center\">Версия v1.0</p>\n" +
                    "\n" +
                    "    <div style=\"width: 95%;margin-left: auto;margin-right: auto;\">\n" +
                    "\n" +
                    "        <p>Перед использованием программы, пожалуйста, ознакомьтесь с условиями нижеследующего лицензионного\n" +
                    "            соглашения.<br /><br />\n" +
                    "            Любое использование Вами программы означает полное и безоговорочное принятие Вами условий настоящего\n" +
                    "            лицензионного соглашения.<br /><br />\n" +
                    "            Если Вы не принимаете условия лицензионного соглашения в полном объёме, Вы не имеете права использовать\n" +
                    "            программу в каких-либо целях.\n" +
                    "        </p>\n" +
                    "        <h2><strong>1. Общие положения</strong></h2>\n" +
                    "        <p>\n" +
                    "            1.1. Настоящее лицензионное соглашение (далее — «<strong>Лицензия</strong>») устанавливает условия использования программы «Мобильное приложение для самостоятельной акустической диагностики вероятности наличия респираторных заболеваний» (далее — «<strong>Программа»</strong>) и заключено между любым лицом, использующим Программу (далее — «<strong>Пользователь</strong>»), и ООО «Акме Акустика», являющимся правообладателем исключительного права на Программу (далее — «<strong>Правообладатель</strong>»).\n" +
                    "        </p>\n" +
                    "        <p>\n" +
                    "            1.2. Копируя Программу, устанавливая её на свое мобильное устройство или используя Программу любым образом, Пользователь выражает свое полное и безоговорочное согласие со всеми условиями Лицензии.\n" +
                    "        </p>\n" +
                    "        <p>\n" +
                    "            1.3. Использование Программы разрешается только на условиях настоящей Лицензии.\n" +
                    "            Если Пользователь не принимает условия Лицензии в полном объёме, Пользователь не имеет права использовать Программу в каких-либо целях.\n" +
                    "            Использование Программы с нарушением (невыполнением) какого-либо из условий Лицензии запрещено.\n" +
                    "        </p>\n" +
                    "        <p>\n" +
                    "            1.4. Использование Программы Пользователем на условиях настоящей Лицензии в личных некоммерческих целях осуществляется безвозмездно.\n" +
                    "            Использование Программы на условиях и способами, не предусмотренными настоящей Лицензией, возможно только на основании отдельного соглашения с Правообладателем.\n" +
                    "        </p>\n" +
                    "        <h2><strong>2. Что делает Программа</strong></h2>\n" +
                    "        <p>\n" +
                    "            2.1. Программа предназначена для предварительной диагностики респираторных заболеваний по симптоматике и анализу акустических записей кашля, голоса и дыхания человека с помощью машинного обучения.\n" +
                    "        </p>\n" +
                    "        <p>\n" +
                    "            2.2. Пользователь предоставляет следующие данные для работы Программы (далее – «<strong>Данные Пользователя</strong>»):\n" +
                    "            <ul>\n" +
                    "                <li>Данные о наличии или отсутствии симптомов респираторных заболеваний;</li>\n" +
                    "                <li>Запись своего кашля;</li>\n" +
                    "                <li>Запись своего голоса;</li>\n" +
                    "                <li>Запись своего дыхания.</li>\n" +
                    "            </ul>\n" +
                    "        </p>\n" +
                    "        <p>\n" +
                    "            2.3. На основании предоставленных Пользователем данных Программа с использованием алгоритмов машинного обучения Правообладателя, которые обрабатывают Данные Пользователя на серверах Правообладателя, (далее – «<strong>Алгоритмы</strong>») определяет вероятность наличия респираторных заболеваний у Пользователя и предоставляет результат работы Алгоритмов Пользователю (далее – «<strong>Результат</strong>»).\n" +
                    "        </p>\n" +
                    "        <p>\n" +
                    "            2.4. Методология исследований Данных Пользователя: Правообладатель с помощью Алгоритмов выделяет в записях кашля, и/или голоса, и/или дыхания Пользователя, характеристики, которые отличаются от характеристик записей кашля, и/или голоса, и/или дыхания лиц, болевших респираторными заболеваниями.\n" +
                    "            При анализе также учитываются данные о наличии или отсутствии симптомов у лиц с респираторными заболеваниями и данных о наличии или отсутствии симптомов, которые были указаны Пользователем.\n" +
                    "            На основании указанных данных устанавливается вероятность того, есть у Пользователя респираторное заболевание или нет. \n" +
                    "        </p>\n" +
                    "        <p>\n" +
                    "            2.5. <strong>Результат не является медицинским заключением, а лишь отражает вероятности наличия или отсутствия респираторных заболеваний.\n" +
                    "            Программа не предназначена для диагностики респираторных заболеваний.</strong>\n" +
                    "            Авторы Программы и Правообладатель не несут ответственность за назначение, проведение и контроль лечения больных респираторными заболеваниями. \n" +
                    "            <strong>Результаты носят только информационный характер и при динамическом наблюдении требуют корректировки врачом.</strong>\n" +
                    "            Если в Результате указано, что вероятность того, что у Пользователя имеются респираторные заболевания, является низкой, то это не исключает того, что у Пользователя могут быть респираторные заболевания.\n" +
                    "            Если в Результате указано, что вероятность того, что у Пользователя имеются респираторные заболевания, является высокой, то это не означает того, что у Пользователя обязательно есть респираторные заболевания.\n" +
                    "            Алгоритмы предназначены для анализа данных лиц, которым 18 (восемнадцать) и более лет, Результат работы Алгоритмов с использованием Данных Пользователей, которым менее 18 (восемнадцати) лет, может быть в значительной степени некорректным.\n" +
                    "            Использование Программы Пользователем не может заменить получение консультации врача. \n" +
                    "            <strong>Если Пользователь полагает, что он может быть болен респираторным заболеванием, то ему рекомендуется обратиться к врачу независимо от Результата.\n" +
                    "                Любые решения о лечении Пользователю следует принимать только после получения консультации врача.</strong>\n" +
                    "        </p>\n" +
                    "        <p>\n" +
                    "            2.6. Что получает Пользователь от использования Приложения: Результат, который он может использовать по своему усмотрению на свой риск.\n" +
                    "        </p>\n" +
                    "        <p>\n" +
                    "            2.7. Пользователь несет риск использования Результата при ложно низкой или ложно высокой вероятности определения признаков респираторных заболеваний.\n" +
                    "        </p>\n" +
                    "        <p>\n" +
                    "            2.8. Пользователь после получения Результата может предоставить дополнительно информацию о том, есть ли у него подтверждённое респираторное заболевание или нет (далее – «<strong>Дополнительные данные</strong>») для целей улучшения работы Программы.\n" +
                    "        </p>\n" +
                    "        <p>\n" +
                    "            2.9. Пользователь должен:\n" +
                    "            <ul>\n" +
                    "                <li>Не вводить данные в Программу о наличии или отсутствии симптомов респираторных заболеваний у третьих лиц;</li>\n" +
                    "                <li>Не записывать с помощью Программы и не отправлять голос третьих лиц на серверы Правообладателя;</li>\n" +
                    "                <li>Не записывать с помощью Программы и не отправлять кашель третьих лиц на серверы Правообладателя;</li>\n" +
                    "                <li>Не записывать с помощью Программы и не отправлять дыхание третьих лиц на серверы Правообладателя;</li>\n" +
                    "                <li>Не передавать мобильное устройство, на котором установлена Программа, третьим лицам для ввода ими своих данных о наличии или отсутствии симптомов респираторных заболеваний, для записи их голоса, кашля, дыхания;</li>\n" +
                    "                <li>Не передавать данные об идентификаторе мобильного устройства, указанного в п.4.7. Лицензии.</li>\n" +
                    "            </ul>\n" +
                    "        </p>\n" +
                    "        <h2>3. Лицензия</h2>\n" +
                    "        <p>\n" +
                    "            3.1. Правообладатель безвозмездно, на условиях простой (неисключительной) лицензии, предоставляет Пользователю непередаваемое право использования Программы на территории всех стран мира следующими способами:\n" +
                    "            <ul>\n" +
                    "                <li>Устанавливать Программу на мобильное устройство, число мобильных устройств, на которые можно установить Программу, не ограничено.</li>\n" +
                    "                <li>Применять Программу по прямому функциональному назначению.</li>\n" +
                    "            </ul>\n" +
                    "        </p>\n" +
                    "        <p>\n" +
                    "            3.2. Лицензия предоставляется на срок действия исключительных прав Правообладателя на Программу. \n" +
                    "        </p>\n" +
                    "\n" +
                    "        <h2><strong>4. Данные пользователя</strong></h2>\n" +
                    "        <p>4.1.\tДанные Пользователя передаются на серверы Правообладателя для их обработки с использованием Алгоритмов и предоставления Результата Пользователю.</p>\n" +
                    "        <p>4.2.\tПользователь дает свое согласие на передачу, хранение, обработку Данных Пользователя и Дополнительных данных с использованием Алгоритмов.</p>\n" +
                    "        <p>4.3.\tВсе данные на серверах Правообладателя хранятся в обезличенном виде. <strong>Собранные и обработанные данные не предназначены для идентификации Пользователя.</strong></p>\n" +
                    "        <p>\n" +
                    "            4.4. Правообладатель использует Данные Пользователя и Дополнительные данные для целей:\n" +
                    "            <ul>\n" +
                    "                <li>Предоставления Пользователю Результатов;</li>\n" +
                    "                <li>Улучшения Алгоритмов.</li>\n" +
                    "            </ul>\n" +
                    "        </p>\n" +
                    "        <p>4.5.\tПравообладатель хранит Данные Пользователя и Дополнительные данные на своих серверах без ограничения срока в зашифрованном виде.</p>\n" +
                    "        <p>\n" +
                    "            4.6. Правообладатель не передает Данные Пользователя и Дополнительные данные третьим лицам.\n" +
                    "            Указанные данные являются конфиденциальными.\n" +
                    "            Правообладатель приложит все разумные усилия для обеспечения конфиденциальности переданной ему информации, принимаемые для защиты информации меры не будут менее надежными чем меры, которые Правообладатель применяет для защиты своей аналогичной информации.\n" +
                    "        </p>\n" +
                    "        <p>\n" +
                    "            4.7. Отзыв согласия на обработку Данных Пользователя и Дополнительных Данных:\n" +
                    "            <ul>\n" +
                    "                <li>Для того, чтобы Пользователь мог отозвать свое согласие на обработку Данных Пользователя и Дополнительных Данных Программа генерирует идентификатор мобильного устройства, на котором установлена Программа (далее – «<strong>Идентификатор устройства</strong>») ;</li>\n" +
                    "                <li>Идентификатор устройства указан в Приложении;</li>\n" +
                    "                <li>Если Пользователь желает, чтобы Правообладатель перестал использовать Данные Пользователя и Дополнительные Данные, то он направляет Правообладателю на адрес электронной почты, указанный в п.7.3. Лицензии, запрос на удаление данных вместе с Идентификатором устройства;</li>\n" +
                    "                <li>Правообладатель при сборе Данных Пользователя не собирает персональные данные. Правообладатель исходит из того, что Пользователь не сообщал никому свой Идентификатор устройства, что именно Пользователь направил запрос на удаление данных;</li>\n" +
                    "                <li>В случае если Пользователь устанавливал Программу на несколько устройств, то у каждого устройства будет свой Идентификатор устройства. В этом случае для удаления данных, записанных с помощью нескольких устройств, Пользователь должен предоставить все Идентификаторы устройств. Если Пользователь отзовет свое согласие только применительно к одному Идентификатору, то данные записанные с помощью других устройств продолжат обрабатываться Правообладателем;</li>\n" +
                    "                <li>Правообладатель в течение 10 (десяти) рабочих дней с даты получения запроса удаляет данные;</li>\n" +
                    "                <li>По запросу данные могут быть только удалены, Правообладатель не предоставляет доступ к данным;</li>\n" +
                    "                <li>В случае если с одного адреса электронной почты приходят запросы на удаление данных, относящихся к разным Идентификаторам, Правообладатель вправе запросить объяснения произошедшего или отказать в удалении данных, если у правообладателя есть достаточные основания полагать, что лицо, направившее запрос, не является Пользователем.</li>\n" +
                    "            </ul>\n" +
                    "        </p>\n" +
                    "\n" +
                    "        <h2><strong>5. Ограничения</strong></h2>\n" +
                    "        <p>\n" +
                    "            5.1. Если иное не предусмотрено Лицензией и/или применимым законодательством, Пользователь не имеет права изменять, декомпилировать, дизассемблировать, дешифровать и производить иные действия с объектным кодом и исходным текстом Программы, имеющие целью получение информации о реализации алгоритмов, используемых в Программе, создавать производные произведения с использованием Программы, а также осуществлять (разрешать осуществлять) иное использование Программы, любых компонентов Программы, хранимых Программой на мобильном устройстве Пользователя данных, без письменного согласия Правообладателя.\n" +
                    "        </p>\n" +
                    "        <p>\n" +
                    "            5.2. Пользователь не имеет право использовать Программу в коммерческих целях (в том числе за плату) без письменного согласия Правообладателя.\n" +
                    "        </p>\n" +
                    "        <p>\n" +
                    "            5.3. Пользователь не вправе изменять и/или удалять наименование Программы, знак охраны авторского права (copyright notice) или иные указания на Правообладателя.\n" +
                    "        </p>\n" +
                    "\n" +
                    "        <h2><strong>6. Условия использования отдельных функций Программы</strong></h2>\n" +
                    "        <p>\n" +
                    "            6.1. Выполнение функций Программы возможно только при наличии доступа к сети Интернет. Пользователь самостоятельно получает и оплачивает такой доступ на условиях и по тарифам своего оператора связи или провайдера доступа к сети Интернет.\n" +
                    "        </p>\n" +
                    "        <p>\n" +
                    "            6.2. Пользователь настоящим уведомлен, понимает и соглашается с тем, что при использовании Программы для целей предоставления Пользователю функциональных возможностей Программы Правообладателю в автоматическом режиме анонимно передается следующая информация: версия программы, Идентификатор устройства.\n" +
                    "        </p>\n" +
                    "        <p>\n" +
                    "            6.3. Программа может направлять Пользователю push-уведомления.\n" +
                    "        </p>\n" +
                    "\n" +
                    "        <h2><strong>7. Ответственность</strong></h2>\n" +
                    "        <p>\n" +
                    "            <strong>7.1. Программа предоставляется на условиях «как есть» (as is). Правообладатель не предоставляет никаких гарантий в отношении безошибочной и бесперебойной работы Программы или отдельных её компонентов и/или функций, Алгоритмов, соответствия Программы конкретным целям Пользователя, не гарантирует достоверность, точность, полноту и своевременность Результатов, а также не предоставляет никаких иных гарантий, прямо не указанных в Лицензии.</strong>\n" +
                    "        </p>\n" +
                    "        <p>\n" +
                    "            7.2. Правообладатель не несет ответственности за какие-либо прямые или косвенные последствия какого-либо использования или невозможности использования Программы и/или убытки, причиненные Пользователю и/или третьим сторонам в результате какого-либо использования, неиспользования или невозможности использования Программы или отдельных её компонентов и/или функций, в том числе из-за возможных ошибок или сбоев в их работе, за исключением случаев, прямо предусмотренных законодательством. При этом в любом случае ответственность Правообладателя по Лицензии ограничивается суммой реального ущерба, причиненного Пользователю.\n" +
                    "        </p>\n" +
                    "        <p>\n" +
                    "            7.3. Все вопросы и претензии, связанные с использованием/невозможностью использования Программы, а также возможным нарушением Программой законодательства и/или прав третьих лиц, должны направляться по адресу электронной почты <a href=\"contact@acme.example\">contact@acme.example</a>.\n" +
                    "        </p>\n" +
                    "        \n" +
                    "        <h2><strong>8. Обновления/новые версии Программы</strong></h2>\n" +
                    "        <p>\n" +
                    "            8.1. Действие Лицензии распространяется на все последующие обновления/новые версии Программы. Соглашаясь с установкой обновления/новой версии Программы, Пользователь принимает условия Лицензии для соответствующих обновлений/новых версий Программы, если обновление/установка новой версии Программы не сопровождается иным лицензионным соглашением.\n" +
                    "        </p>\n" +
                    "\n" +
                    "        <h2><strong>9. Изменения условий настоящей Лицензии</strong></h2>\n" +
                    "        <p>\n" +
                    "            9.1. Лицензия может изменяться Правообладателем в одностороннем порядке.\n" +
                    "            Уведомление Пользователя о внесенных изменениях в условия Лицензии публикуется на странице в сети Интернет по адресу: <a href=\" https://www.acme.example\"> https://www.acme.example</a>.\n" +
                    "            Указанные изменения в условиях Лицензии вступают в силу с даты их публикации, если иное не оговорено в соответствующей публикации.\n" +
                    "            Лицензия может быть изменения Правообладателем без какого-либо специального уведомления, новая редакция документов вступает в силу с момента их опубликования, если иное не предусмотрено самой редакцией.\n" +
                    "        </p>\n" +
                    "\n" +
                    "        <h2><strong>10.\u00a0Иные положения</strong></h2>\n" +
                    "        <p>\n" +
                    "            10.1. К Лицензии и всем отношениям, связанным с использованием Программы, подлежит применению право Российской Федерации и любые претензии или иски, вытекающие из настоящей Лицензии или использования Программы, должны быть поданы и рассмотрены в суде по месту нахождения Правообладателя.\n" +
                    "        </p>\n" +
                    "        <p>\n" +
                    "            10.2. По Лицензии установлен претензионный порядок разрешения споров. Срок рассмотрения претензии – 30 (тридцать) дней.\n" +
                    "        </p>\n" +
                    "        <p>\n" +
                    "            10.3. Правообладатель может предоставить Пользователю перевод Лицензии с русского на другие языки, однако в случае противоречия между условиями Лицензии на русском языке и ее переводом, юридическую силу имеет исключительно русскоязычная версия Лицензии.\n" +
                    "        </p>\n" +
                    "        <br/>\n" +
                    "        <br/>\n" +
                    "        <p>\n" +
                    "            ООО «Акме Акустика», ОГРН: 0000000000000<br/>\n" +
                    "            Адрес: Российская Федерация, 000000, г. Примерград, ул. Примерная, дом 1.<br/>\n" +
                    "            Дата публикации: 16.02.2021<br/>\n" +
                    "            Место публикации: Москва\n" +
                    "        </p>\n" +
                    "    </div>")
        }
        else{
            // Every region that does not match the check above gets the English agreement. It goes
            // into the same privacy TextView and is converted by the same Html.fromHtml call.
            findViewById<TextView>(R.id.privacy).text = Html.fromHtml("<br />\n" +
                    "<br />\n" +
                    "<h2 align= \"center\" >License agreement for the use of the program \"Mobile application for self-acoustic diagnostics of the probability of respiratory diseases\" </h2>\n" +
                    "<p align= \"center\">Version v1. 0</p>\n" +
                    "\n" +
                    "<div style=\"width: 95%;margin-left: auto;margin-right: auto;\">\n" +
                    "\n" +
                    "<p>Before using the program, please read the terms of the following license agreement\n" +
                    "agreements.<br /><br />\n" +
                    "Any use of the program by you means your full and unconditional acceptance of the terms of this agreement.\n" +
                    "license agreement.<br /><br />\n" +
                    "If you do not accept the terms of the license agreement in full, you are not allowed to use\n" +
                    "the program for any purpose.\n" +
                    "</p>\n" +
                    "<h2><strong>1. General provisions</strong></h2>\n" +
                    "<p>\n" +
                    "1.1. This license agreement (hereinafter — \"<strong>License</strong>\") sets out the terms of use of the program \"Mobile application for self-acoustic diagnostics of the probability of respiratory diseases\" (hereinafter - \" <strong>The Program\"</strong>) and is concluded between any person using the Program (hereinafter - \" <strong>User</strong>\"), and Acme Acoustics LLC, which is the copyright holder of the exclusive right to the Program (hereinafter referred to as \" <strong>Copyright holder</strong>\").\n" +
                    "</p>\n" +
                    "<p>\n" +
                    "1.2. By copying the Program, installing it on your mobile device or using the Program in any way, the User expresses his full and unconditional consent to all the terms of the License.\n" +
                    "</p>\n" +
                    "<p>\n" +
                    "1.3. The use of the Program is permitted only under the terms of this License.\n" +
                    "If the User does not accept the terms of the License in full, the User has no right to use the Program for any purpose.\n" +
                    "Use of the Program in violation of (non-compliance with) any of the terms of the License is prohibited.\n" +
                    "</p>\n" +
                    "<p>\n" +
                    "1.4. The use of the Program by the User under the terms of this License for personal non-commercial purposes is free of charge.\n" +
                    "The use of the Program on the terms and in ways not provided for in this License is possible only on the basis of a separate agreement with the Copyright Holder.\n" +
                    "</p>\n" +
                    "<h2><strong>2. What the Program does</strong></h2>\n" +
                    "<p>\n" +
                    "2.1. The program is designed for the preliminary diagnosis of respiratory diseases based on the symptoms and analysis of acoustic recordings of coughing, voice and breathing of a person using machine learning.\n" +
                    "</p>\n" +
                    "<p>\n" +
                    "2.2. The User provides the following data for the operation of the Program (hereinafter - \" <strong>User Data</strong>\"):\n" +
                    "<ul>\n" +
                    "<li>Data on the presence or absence of symptoms of respiratory diseases;</li>\n" +
                    "<li>Record your cough;</li>\n" +
                    "<li>Record your voice;</li>\n" +
                    "<li>Record your breath.</li>\n" +
                    "</ul>\n" +
                    "</p>\n" +
                    "<p>\n" +
                    "2.3. Based on the data provided by the User, the Program uses the Rightholder's machine learning algorithms that process the User's Data on the Rightholder's servers (hereinafter referred to as \"<strong>Algorithms</strong>\") to determine the probability of the presence of respiratory diseases in the User and provides the result of the Algorithms to the User (hereinafter referred to as \" <strong>Result</strong>\").\n" +
                    "</p>\n" +
                    "<p>\n" +
                    "2.4. Methodology of User Data Research: The Copyright Holder uses Algorithms to identify in the records of the User's cough and/or voice and/or breathing characteristics that differ from the characteristics of the records of cough and/or voice and / or breathing of persons who have suffered from respiratory diseases.\n" +
                    "The analysis also takes into account data on the presence or absence of symptoms in persons with respiratory diseases and data on the presence or absence of symptoms that were specified by the User.\n" +
                    "Based on these data, the probability of whether the User has a respiratory disease or not is established.\n" +
                    "</p>\n" +
                    "<p>\n" +
                    "2.5. <strong>The result is not a medical opinion, but only reflects the probability of the presence or absence of respiratory diseases.\n" +
                    "The program is not intended for the diagnosis of respiratory diseases.</strong>\n" +
                    "The authors of the Program and the Copyright Holder are not responsible for the appointment, conduct and control of treatment of patients with respiratory diseases.\n" +
                    "<strong>The results are for informational purposes only and require correction by a doctor during dynamic follow-up.</strong>\n" +
                    "If the Result indicates that the probability that the User has respiratory diseases is low, then this does not exclude that the User may have respiratory diseases.\n" +
                    "If the Result indicates that the User is likely to have a respiratory illness, it does not mean that the User necessarily has a respiratory illness.\n" +
                    "The algorithms are designed to analyze the data of persons who are 18 (eighteen) or older, the result of the Algorithms using the Data of Users who are less than 18 (eighteen) years old may be largely incorrect.\n" +
                    "The use of the Program by the User cannot replace the receipt of a doctor's consultation.\n" +
                    "<strong>If the User believes that they may have a respiratory illness, they are advised to consult a doctor regardless of the Result.\n" +
                    "Any decisions about the treatment of the User should be made only after receiving the advice of a doctor.</strong>\n" +
                    "</p>\n" +
                    "<p>\n" +
                    "2.6. What the User gets from using the Application: The result that he can use at his own discretion at his own risk.\n" +
                    "</p>\n" +
                    "<p>\n" +
                    "2.7. The User bears the risk of using the Result if the probability of detecting signs of respiratory diseases is falsely low or falsely high.\n" +
                    "</p>\n" +
                    "<p>\n" +
                    "2.8. After receiving the Result, the User can provide additional information about whether he has a confirmed respiratory disease or not (hereinafter - \" <strong>Additional data</strong>\") for the purpose of improving the Program.\n" +
                    "</p>\n" +
                    "<p>\n" +
                    "2.9. The User must:\n" +
                    "<ul>\n" +
                    "<li>Do not enter data in the Program about the presence or absence of symptoms of respiratory diseases in third parties;</li>\n" +
                    "<li>Do not record the voice of third parties using the Program or send it to the Copyright Holder's servers;</li>\n" +
                    "<li>Do not record using the Program and do not send the cough of third parties to the servers of the Copyright Holder;</li>\n" +
                    "<li>Do not record with the Program and do not send the data of third parties to the servers of the Copyright Holder;</li>\n" +
                    "<li>Do not transfer the mobile device on which the Program is installed to third parties to enter their data on the presence or absence of symptoms of respiratory diseases, to record their voice, cough, breathing;</li>\n" +
                    "<li>Do not transmit data about the mobile device ID specified in clause 4.7. of the License.</li>\n" +
                    "</ul>\n" +
                    "</p>\n" +
                    "<h2>3. License</h2>\n" +
                    "<p>\n" +
                    "3.1. The Copyright Holder grants the User a non-transferable right to use the Program on the territory of all countries of the world free of charge, under the terms of a simple (non-exclusive) license in the following ways:\n" +
                    "<ul>\n" +
                    "<li>Install the Program on a mobile device, the number of mobile devices on which you can install the Program is unlimited.</li>\n" +
                    "<li>Use the Program for its intended functional purpose.</li>\n" +
                    "</ul>\n" +
                    "</p>\n" +
                    "<p>\n" +
                    "3.2. The License is granted for the duration of the exclusive rights of the Copyright Holder to the Program.\n" +
                    "</p>\n" +
                    "\n" +
                    "<h2><strong>4. User data</strong></h2>\n" +
                    "<p>4.1. The User's Data is transmitted to the servers of the Copyright Holder for their processing using Algorithms and providing the Result to the User.</p>\n" +
                    "<p>4.2. The User gives his consent to the transfer, storage, processing of User Data and Additional Data using Algorithms.</p>\n" +
                    "<p>4.3. All data on the servers of the Copyright Holder is stored in an impersonal form. <strong>The collected and processed data is not intended to identify the User.</strong></p>\n" +
                    "<p>\n" +
                    "4.4. The Copyright Holder uses the User's Data and Additional Data for the following purposes:\n" +
                    "<ul>\n" +
                    "<li>Providing The User With The Results;</li>\n" +
                    "<li>Algorithm Improvements.</li>\n" +
                    "</ul>\n" +
                    "</p>\n" +
                    "4.5. The Copyright Holder stores the User's Data and Additional Data on its servers for an unlimited period of time in encrypted form.</p>\n" +
                    "<p>\n" +
                    "4.6. The Copyright Holder does not transfer the User's Data and Additional Data to third parties.\n" +
                    "The specified data is confidential.\n" +
                    "The Copyright Holder will make all reasonable efforts to ensure the confidentiality of the information transmitted to it, and the measures taken to protect the information will not be less reliable than the measures that the Copyright Holder applies to protect its similar information.\n" +
                    "</p>\n" +
                    "<p>\n" +
                    "4.7. Revocation of consent to the processing of User Data and Additional Data:\n" +
                    "<ul>\n" +
                    "<li>In order for the User to withdraw their consent to the processing of User Data and Additional Data, the Program generates the ID of the mobile device on which the Program is installed (hereinafter - \" <strong>Device ID</strong>\"); </li>\n" +
                    "<li>The device ID is specified in the App;</li>")
        }

        // The version request comes from the base class's api. subscribe takes one consumer for
        // the result and one for errors. No scheduler is set here, so the thread the consumers run
        // on depends on how getVersion builds its observable. Errors are passed to onErrorRequest
        // with only the exception's message.
        val disposable: Disposable = api.getVersion()
            .subscribe(
                Consumer { ver ->
                    val pInfo = packageManager.getPackageInfo(packageName, 0)
                    // Reads the installed versionName from this app's own package info. Flags 0
                    // means no extra package details are requested.
                    val version = pInfo.versionName
                    // Substring test, not equality. The prompt appears only when the server string
                    // does not contain the installed name. For example, installed "1.0" against
                    // server "1.0" is contained, so nothing happens; against server "1.1" it is
                    // not contained, so the dialog opens.
                    if (!ver.version.contains(version)) {
                        // Stores the server version before showDialog, because onPrepareDialog
                        // reads versionT to fill in the dialog text.
                        versionT = ver.version
                        // The first showDialog call for this id makes the Activity call
                        // onCreateDialog and then onPrepareDialog. Later calls reuse the cached
                        // dialog and run only onPrepareDialog, which is why the text and listeners
                        // are set there.
                        showDialog(dialogVersion)
                    }
                }, Consumer { error -> onErrorRequest(error.message) })
        // Passes the subscription to the base class's doRequest, which is where its handling
        // lives.
        doRequest(disposable)

        // Tapping the terms row expands the full terms block. Nothing in this listener collapses
        // it; onBackPressed does.
        findViewById<LinearLayout>(R.id.terms).setOnClickListener {
            val layout = findViewById<LinearLayout>(R.id.termsBlock)
            // VISIBLE is the exact state onBackPressed tests to decide whether a back press
            // collapses the block or closes the activity.
            layout.visibility = View.VISIBLE
        }

        // Toggle for the termsAgree row. It branches on flagAgree and flips both flags, both icons
        // and both button backgrounds together. The listener on R.id.agree has the same body but
        // branches on flagTerms. Since the flags always match, both rows act the same, and
        // changing one listener without the other would let the flags drift apart.
        findViewById<LinearLayout>(R.id.termsAgree).setOnClickListener {
            // Already agreed, so this branch returns every element to the not-agreed state.
            if(flagAgree){
                // Switches the terms icon to its inactive drawable to match the cleared flag.
                findViewById<ImageView>(R.id.iconTerms).setImageResource(R.drawable.terms_not_active)
                // Color.parseColor reads #AARRGGBB. Here alpha 0x99 is 153 of 255, about 60
                // percent white, which dims nextPage. The enable branch uses #FFFFFF, which is
                // fully opaque white.
                findViewById<RoundKornerRelativeLayout>(R.id.nextPage).setBackgroundColor(Color.parseColor("#99FFFFFF"))
                // Once cleared, taps on nextPage are ignored by its listener.
                flagTerms = false

                // Inactive drawable for the second icon, paired with the dimmed agreeWithTerms
                // background below.
                findViewById<ImageView>(R.id.iconTermsAgree).setImageResource(R.drawable.terms_agree_not_active)
                // Cleared in the same handler as flagTerms. Click handlers run one at a time on
                // the main thread, so no other click sees one flag changed and the other not.
                flagAgree = false
                // Same RGB as the active color #6BEAC7, but alpha 0x33 (51 of 255, about 20
                // percent), so the button looks faded while it is disabled.
                findViewById<RoundKornerRelativeLayout>(R.id.agreeWithTerms).setBackgroundColor(Color.parseColor("#336BEAC7"))
            }
            else{
                // Not yet agreed: switches every element to the agreed state and enables both
                // continue buttons.
                findViewById<ImageView>(R.id.iconTerms).setImageResource(R.drawable.terms_active)
                // Opaque white marks nextPage as active.
                findViewById<RoundKornerRelativeLayout>(R.id.nextPage).setBackgroundColor(Color.parseColor("#FFFFFF"))
                // From this point taps on nextPage open Symptoms.
                flagTerms = true

                // Active drawable for the second icon, matching the opaque agreeWithTerms color
                // below.
                findViewById<ImageView>(R.id.iconTermsAgree).setImageResource(R.drawable.terms_agree_active)
                // Full opacity of the same green that appears faded in the disabled state.
                findViewById<RoundKornerRelativeLayout>(R.id.agreeWithTerms).setBackgroundColor(Color.parseColor("#6BEAC7"))
                // Set together with flagTerms, so agreeWithTerms and nextPage become usable
                // together.
                flagAgree = true
            }
        }

        // Continue button tied to flagAgree. Without agreement a tap does nothing and shows no
        // message.
        findViewById<RoundKornerRelativeLayout>(R.id.agreeWithTerms).setOnClickListener {
            if(flagAgree) {
                // Opens Symptoms without finishing this activity, so pressing back there returns
                // here with the flags and visuals as the user left them.
                startActivity(Intent(this, Symptoms::class.java))
            }
        }

        // Second continue button, gated by flagTerms. Because the flags are always equal, it is
        // enabled exactly when agreeWithTerms is.
        findViewById<RoundKornerRelativeLayout>(R.id.nextPage).setOnClickListener {
            if(flagTerms) {
                // Same destination as agreeWithTerms, so either button leads to the same next
                // screen.
                startActivity(Intent(this, Symptoms::class.java))
            }
        }

        // Toggle for the agree row. It branches on flagTerms, while the termsAgree listener
        // branches on flagAgree. Both flags always hold the same value, so tapping either row
        // produces the same result.
        findViewById<RelativeLayout>(R.id.agree).setOnClickListener {
            // Currently agreed, so this branch undoes the agreement on both flags and all four
            // visuals.
            if(flagTerms){
                // Inactive terms icon, as in the termsAgree listener's reset branch.
                findViewById<ImageView>(R.id.iconTerms).setImageResource(R.drawable.terms_not_active)
                // 60 percent white (alpha 0x99) dims nextPage.
                findViewById<RoundKornerRelativeLayout>(R.id.nextPage).setBackgroundColor(Color.parseColor("#99FFFFFF"))
                // Turns off navigation through nextPage.
                flagTerms = false

                // Inactive second icon, so both icons show the same state.
                findViewById<ImageView>(R.id.iconTermsAgree).setImageResource(R.drawable.terms_agree_not_active)
                // Cleared here as well, so agreeWithTerms also stops navigating.
                flagAgree = false
                // 20 percent alpha variant of the active green.
                findViewById<RoundKornerRelativeLayout>(R.id.agreeWithTerms).setBackgroundColor(Color.parseColor("#336BEAC7"))
            }
            else{
                // Not agreed yet: sets the agreed visuals and enables both continue buttons.
                findViewById<ImageView>(R.id.iconTerms).setImageResource(R.drawable.terms_active)
                // Opaque white restores nextPage's active look.
                findViewById<RoundKornerRelativeLayout>(R.id.nextPage).setBackgroundColor(Color.parseColor("#FFFFFF"))
                // Enables nextPage navigation.
                flagTerms = true

                // Active second icon.
                findViewById<ImageView>(R.id.iconTermsAgree).setImageResource(R.drawable.terms_agree_active)
                // Fully opaque green for agreeWithTerms.
                findViewById<RoundKornerRelativeLayout>(R.id.agreeWithTerms).setBackgroundColor(Color.parseColor("#6BEAC7"))
                // Set together with flagTerms, so the two continue buttons stay in step.
                flagAgree = true
            }
        }
    }

    /**
     * The Activity calls this once per id, the first time showDialog is called with that id, and
     * caches the returned dialog. Only dialogVersion is handled here.
     */
    override fun onCreateDialog(id: Int): Dialog? {
        if (id == dialogVersion) {
            // Bottom sheet themed with R.style.SheetDialog. It is built once and then reused on
            // every later showDialog call.
            val dialog = BottomSheetDialog(this, R.style.SheetDialog)
            // Inflated with a null parent, so the root's own layout params are not applied.
            // setContentView then places the view inside the sheet's container. The reference is
            // kept because onPrepareDialog needs that container to reach the sheet's behavior.
            versionParent =
                layoutInflater.inflate(R.layout.dialog_version, null) as RelativeLayout
            // versionParent was assigned on the line above, so it is non-null here.
            dialog.setContentView(versionParent!!)
            // Tapping outside the sheet cancels it. This is one of the ways to close it, since
            // dragging down is turned off in onPrepareDialog.
            dialog.setCanceledOnTouchOutside(true)
            return dialog
        }
        // Returning null tells the Activity that there is no dialog for this id.
        return null
    }

    /**
     * Runs before every display of the cached dialog. The text, sheet sizing and button listeners
     * are set here so that each showDialog call uses the current versionT.
     */
    override fun onPrepareDialog(id: Int, dialog: Dialog) {
        super.onPrepareDialog(id, dialog)
        // The content view's parent is the bottom sheet container that carries
        // BottomSheetBehavior. BottomSheetBehavior.from throws IllegalArgumentException if the
        // view it is given is not a CoordinatorLayout child with that behavior, so it must be
        // given the parent, not versionParent itself.
        val behavior:BottomSheetBehavior<*> = BottomSheetBehavior.from((versionParent!!.parent) as View)
        // Not hideable, so dragging the sheet down cannot hide it. The user closes it with the
        // buttons, a tap outside, or back.
        behavior.isHideable = false

        // Receives the display size in pixels from getSize.
        val size = Point()
        getWindowManager().getDefaultDisplay().getSize(size)
        // The peek height is set to the full display height. For example, on a 1920-pixel-tall
        // display the peek is 1920, so the collapsed sheet already shows all of its content, up to
        // the screen's height.
        behavior.peekHeight = size.y

        // Looked up through the dialog, because the view is in the sheet's layout and not in the
        // activity's layout.
        val title: TextView = dialog.findViewById(R.id.textVersion)
        // Shows the server version saved by the success consumer in onCreate.
        title.text = versionT

        // The decline button only closes the sheet. The same prompt returns the next time the
        // version check finds a mismatch.
        dialog.findViewById<TextView>(R.id.btnNO)
            .setOnClickListener { dialog.dismiss() }
        // Replaced on every prepare, since setOnClickListener keeps only the latest listener. The
        // button tries the store app first and the web page second.
        dialog.findViewById<TextView>(R.id.btnOK).setOnClickListener {
            try {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=$packageName")
                    )
                )
            } catch (e: ActivityNotFoundException) {
                // Runs when no activity resolves the market URI. It opens the same listing on the
                // Play Store website for this package name.
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=$packageName")
                    )
                )
            }
            // Closes the sheet after either launch path, so it is already gone when the user
            // returns.
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Back works in two steps: a press while the terms block is expanded collapses it, and a press
     * while it is collapsed closes the screen.
     */
    override fun onBackPressed() {
        val layout = findViewById<LinearLayout>(R.id.termsBlock)
        // finish() is used in place of super.onBackPressed(), so the activity simply closes and
        // returns to whatever screen started it.
        if(layout.visibility==View.VISIBLE) layout.visibility = View.GONE else finish()
    }
}
